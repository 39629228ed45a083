/*
 * Shows a centered banner ad. Each time the view is attached to a window, it builds an AdView from
 * the host Activity, adds it as a child and passes it a newly created request. On detach, it
 * removes that child. The five one-letter callback overrides only write labelled messages to
 * DebugLog.
 */
package com.soltenix.AFKLib;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.google.ads.AdView;

public class AdBannerView extends LinearLayout implements com.google.ads.d {

	/**
	 * Set on each attach and read on detach, so the same child that was added is the one removed.
	 */
	private AdView adView;

	
	public AdBannerView(Context context, AttributeSet attrs ) {
	    super(context, attrs);
	}

	public AdBannerView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

	@Override
	public final void a(com.google.ads.a ad) {
	    DebugLog.log("onDismissScreen: " + ad);
	}

	@Override
	public final void a(com.google.ads.a ad, com.google.ads.b error) {
	    DebugLog.log("onFailedToReceiveAd: " + ad + " => " + error);
	}

	@Override
	public final void b(com.google.ads.a ad) {
	    DebugLog.log("onLeaveApplication: " + ad);
	}

	@Override
	public final void c(com.google.ads.a ad) {
	    DebugLog.log("onPresentScreen: " + ad);
	}

	@Override
	public final void d(com.google.ads.a ad) {
	    DebugLog.log("onReceiveAd: " + ad);
	}

	@Override
	protected void onAttachedToWindow() {
	    try {
 
	    	setGravity(Gravity.CENTER);
	    	

	    	// The context must be an Activity. Otherwise the cast throws, the catch below absorbs
	    	// it, and nothing is added.
	    	adView = new AdView((Activity) getContext(), com.google.ads.f.b , "YOUR_AD_UNIT_ID");
	    	addView(adView);
	
	    	
	    	com.google.ads.c adRequest = new com.google.ads.c();
	    	

	    	// If this call throws, the AdView has already been added and stays in the layout.
	    	adView.a(adRequest);
        }
        catch (Exception e)
        {
        	// ad failures are ignored so the banner never breaks the layout
        }
	    
	}

	@Override
	protected void onDetachedFromWindow() {
	    // The next attach builds a new banner, so this one goes.
	    removeView(adView);
	    super.onDetachedFromWindow();
	}

}
