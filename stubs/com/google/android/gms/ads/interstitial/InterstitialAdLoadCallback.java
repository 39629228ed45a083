package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

// Stand-in for the Google Mobile Ads SDK's InterstitialAdLoadCallback: told how InterstitialAd.load went.
public abstract class InterstitialAdLoadCallback
{
	public void onAdLoaded(InterstitialAd interstitialAd)
	{
	}

	public void onAdFailedToLoad(LoadAdError error)
	{
	}
}
