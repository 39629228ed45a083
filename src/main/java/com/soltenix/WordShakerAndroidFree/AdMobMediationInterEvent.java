/*
 * Bridges Google AdMob's custom-event interstitial interface to the AppLovin SDK.
 * requestInterstitialAd builds an AppLovin interstitial dialog for the activity and attaches a
 * display listener and a load listener, each forwarding AppLovin callbacks to the AdMob
 * CustomEventInterstitialListener. It then calls the dialog's no-argument a(). No fields are kept,
 * so the dialog exists only for that call and through the listeners holding it.
 */
package com.soltenix.WordShakerAndroidFree;

import android.app.Activity;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class AdMobMediationInterEvent implements CustomEventInterstitial {

    
	@Override
	public void destroy() {

	}

	/**
	 * The listener is final so the anonymous classes below can capture it; label, serverParameter,
	 * mediationAdRequest and customEventExtra are never read.
	 */
	@Override
	public void requestInterstitialAd(
			final CustomEventInterstitialListener listener, Activity activity,
			String label, String serverParameter, MediationAdRequest mediationAdRequest,
			Object customEventExtra) {
		
		
		AppLovinInterstitialAdDialog interstitialAdDialog = AppLovinInterstitialAd.a(AppLovinSdk.c(activity), activity);

    	       interstitialAdDialog.a(new AppLovinAdDisplayListener()
    	         {
    	           public void a_(AppLovinAd arg) {
    	        	   // Forwards the a_ callback as a dismiss.
    	        	   listener.onDismissScreen();
    	           }

    	           public void b(AppLovinAd arg) {
    	        	   listener.onPresentScreen();
    	           }
    	         });
    	       // The AppLovin errorCode is dropped, so AdMob only learns that a failure happened.
    	       interstitialAdDialog.a(new AppLovinAdLoadListener()
    	       {
    	         public void a(int errorCode) {
    	        	 listener.onFailedToReceiveAd();
    	         }

    	         public void c_(AppLovinAd appLovinAd) {
    	        	 listener.onReceivedAd();
    	         }
    	       });
    	       
    	       // Called last, once both listeners are attached.
    	       interstitialAdDialog.a();
		
	}

	@Override
	public void showInterstitial() {
		
	}

}
