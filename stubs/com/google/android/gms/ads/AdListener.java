package com.google.android.gms.ads;

// Stand-in for the Google Mobile Ads SDK's AdListener: the banner events AdView reports; each does nothing
// unless overridden.
public abstract class AdListener
{
	/**
	 * The real class also has onAdClicked and onAdImpression.
	 */
	public void onAdLoaded()
	{
	}

	public void onAdFailedToLoad(LoadAdError error)
	{
	}

	public void onAdOpened()
	{
	}

	public void onAdClosed()
	{
	}
}
