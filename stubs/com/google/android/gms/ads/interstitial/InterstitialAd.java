package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

// Stand-in for the Google Mobile Ads SDK's InterstitialAd: load succeeds at once through its callback;
// show tells the FullScreenContentCallback shown, then dismissed, at once. Nothing is drawn, no network.
public class InterstitialAd
{
	private final String adUnitId;
	private FullScreenContentCallback fullScreenContentCallback;

	private InterstitialAd(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback)
	{
		Log.d("InterstitialAd", "load " + adUnitId);
		callback.onAdLoaded(new InterstitialAd(adUnitId));
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback)
	{
		fullScreenContentCallback = callback;
	}

	public void show(Activity activity)
	{
		Log.d("InterstitialAd", "show " + adUnitId);
		// Both callbacks fire at once inside show; the SDK reports dismissed only when the user
		// closes the ad.
		fullScreenContentCallback.onAdShowedFullScreenContent();
		fullScreenContentCallback.onAdDismissedFullScreenContent();
	}

	@Override
	public String toString()
	{
		return "InterstitialAd " + adUnitId;
	}
}
