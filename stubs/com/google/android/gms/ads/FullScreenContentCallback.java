/*
 * Lacks the SDK's failed-to-show, impression and click callbacks.
 */
package com.google.android.gms.ads;

// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback: what a shown interstitial reports;
// each does nothing unless overridden.
public abstract class FullScreenContentCallback
{
	public void onAdShowedFullScreenContent()
	{
	}

	public void onAdDismissedFullScreenContent()
	{
	}
}
