/*
 * Supplies AdMob mediation banners from AppLovin. requestBannerAd takes an AppLovinSdk for the
 * activity and builds an AppLovinAdView with size AppLovinAdSize.a. It then calls a() on the SDK's
 * I() result, passing the same size and a load listener. On success the ad goes into the view and
 * the view goes to AdMob; on failure only onFailedToReceiveAd is sent.
 */
package com.soltenix.WordShakerAndroidFree;

import android.app.Activity;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class AdMobMediationListener implements CustomEventBanner {

	@Override
	public void destroy() {

	}

	@Override
	public void requestBannerAd(final CustomEventBannerListener listener, Activity activity,String label,
			String serverParameter, AdSize adSize,MediationAdRequest mediationAdRequest,Object customEventExtra) {
		
		//initialize
		AppLovinSdk sdk=AppLovinSdk.c(activity);
		// Final so the load listener's success branch can reach this view.
		final AppLovinAdView adView = new AppLovinAdView(sdk,AppLovinAdSize.a, activity);
		//give callback and listener
		adView.setAdClickListener(new AppLovinAdClickListener() {
	        // One click reports three AdMob events in this fixed order: click, present screen,
	        // leave application.
	        public void a(AppLovinAd arg0) {
	        	listener.onClick();
	        	listener.onPresentScreen();
	        	listener.onLeaveApplication();
	        }
	    });
		//Fetch an ad
		sdk.I().a(AppLovinAdSize.a, new AppLovinAdLoadListener() {
            @Override
 		    public void a(int errorCode) {
 	        	// The errorCode is not passed on to AdMob.
 	        	listener.onFailedToReceiveAd();
 	    	}
            
            
            @Override
 		    public void c_(AppLovinAd appLovinAd) {
            	//assign it to view             
            	adView.a(appLovinAd);
            	
            	// The view is handed over only after a(appLovinAd) has been called on it.
            	listener.onReceivedAd(adView);            
 	    	}
		});
			
	}

}
