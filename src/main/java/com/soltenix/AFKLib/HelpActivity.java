/*
 * Shows a help screen whose close button finishes the activity and whose black-backed,
 * script-enabled web view loads a help page from the app's assets, picked by device language. A
 * separate handler sends a plain-text share intent addressed to support, with a subject from
 * AppUtil.
 */
package com.soltenix.AFKLib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import app.game.AppUtil;
import res.LayoutIds;
import app.game.Logger;
import res.ViewIds;

public class HelpActivity extends Activity {
    private WebView webView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(LayoutIds.help);

		findViewById(ViewIds.closeButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		this.webView = (WebView)findViewById(ViewIds.webView);
		this.webView.setBackgroundColor(Color.BLACK);
		this.webView.getSettings().setJavaScriptEnabled(true);
		String lang = AppUtil.getDeviceLanguage();
		String ext;
		// English maps to the base help.html, and any other language code such as "de" gives the
		// suffixed asset help_de.html.
		if (!"en".equals(lang)) {
			ext = "_" + lang;
		} else {
			ext = "";
		}
		webView.loadUrl("file:///android_asset/help/help"+ext+".html");
	}

	public void supportPressed(View view) {
		Logger.log("supportPressed");
		String subject = AppUtil.buildSubject();
		// ACTION_SEND with a text/plain type lets the system offer any app that accepts shared
		// text, mail clients among them.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "App Support <support@support.example>" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		startActivity(emailIntent);
	}	
}
