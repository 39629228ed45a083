/*
 * Forwards AnalyticsLogger calls to Firebase Analytics: plain events as select-content, messages
 * as achievement unlocks, game stats as score posts with board size and time limit, and key-value
 * pairs as user properties. The Firebase instance is obtained only in onTrackScreenNamed, so that
 * must run before any other logging call.
 */
package com.soltenix.WordShakerAndroidFree;

import android.app.Activity;
import android.os.Bundle;

import com.soltenix.WordShakerBase.AnalyticsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseTracker extends AnalyticsLogger
{
	@Override
	protected void onTrackScreenNamed(Activity context, String screenName)
	{
		// The only place the instance is set; collection is switched on here as well.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
	}

	@Override
	protected void onTrackScreen(Activity context)
	{
	}


	@Override
	protected void onLogEvent(String event)
	{
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, event);
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}


	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	public void onLogKeyValue(String key, String value)
	{
		// Each key becomes a user property, so a later value for the same key replaces the earlier
		// one.
		mFirebaseAnalytics.setUserProperty(key, value);
	}

	@Override
	public void logMessage(String message)
	{
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, message);
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT, bundle);
	}

	@Override
	public void logStat(int score, String key, int boardSize, int time)
	{
		Bundle bundle = new Bundle();
		bundle.putInt(FirebaseAnalytics.Param.SCORE, score);
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, key);
		// Board size and time limit go in as custom parameter names next to the standard score and
		// category.
		bundle.putInt("board_size", boardSize);
		bundle.putInt("time_limit", time);
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.POST_SCORE, bundle);
	}
}
