/*
 * Fills the base activity's hooks for the free edition, handing every ad step to the one AdManager
 * made in initAds.
 */
package com.soltenix.WordShakerAndroidFree;

import com.soltenix.WordShakerBase.WordShakerActivity;

/**
 * The free edition's main activity: ads through AdManager and analytics through FirebaseTracker.
 */
public class WordShakerFreeActivity extends WordShakerActivity
{
	AdManager adManager;

	@Override
	protected void initAds()
	{
		// The content view is passed to AdManager; initAds must run before the other ad hooks,
		// which all use adManager.
		adManager = new AdManager(this, findViewById(android.R.id.content));
	}

	@Override
	protected void initAnalytics()
	{
		new FirebaseTracker().onTrackScreenNamed(this, null);
	}

	/**
	 * Shows the interstitial if one is allowed and loaded; AdManager then calls onCheckAgain.
	 */
	@Override
	public void onEndOfGame()
	{
		adManager.onAdFlowDone();
	}

	@Override
	public void showConsentForm()
	{
		adManager.showConsentForm();
	}

	@Override
	public void onBeginOfGame()
	{
		adManager.refreshFullAd();
	}
}
