/*
 * Shows a web page inside the app, configured entirely by the launching intent: an optional url to
 * load, an optional title for the header, and a disablejs flag. The close button finishes the
 * activity, and so does closePressed for any caller that passes a view.
 */
package com.soltenix.AFKLib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import res.LayoutIds;
import res.ViewIds;

public class WebActivity extends Activity {
    private WebView webView;

    public void loadUrl(String url) {
        this.webView.loadUrl(url);
    }

    public void closePressed(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.web);

        findViewById(ViewIds.closeButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        this.webView = (WebView)findViewById(ViewIds.webView);

        // A plain WebViewClient makes link navigation load in this view instead of handing it to
        // an external browser.
        this.webView.setWebViewClient(new WebViewClient());

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(false);
        Intent intent = getIntent();
        // JavaScript defaults to on, and only an extra disablejs=true turns it off.
        boolean enableJS = !intent.getBooleanExtra("disablejs", false);
        webSettings.setJavaScriptEnabled(enableJS);

        String title = intent.getStringExtra("title");
        if (title != null) {
            TextView titleView = (TextView)findViewById(ViewIds.titleText);
            titleView.setText(title);
        }

        String url = intent.getStringExtra("url");
        // Without a url extra the web view stays empty.
        if (url != null) {
            loadUrl(url);
        }
    }

}
