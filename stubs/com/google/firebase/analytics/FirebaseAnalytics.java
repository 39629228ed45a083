package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for Firebase Analytics: one instance logs what it receives (android.util.Log, tag "FirebaseAnalytics")
// while collection is on, keeps the last 100 events (name, parameters) in events and the user properties
// in userProperties, for a test to read. No network.
public class FirebaseAnalytics
{
	public static class Event
	{
		public static final String SELECT_CONTENT = "select_content";
		public static final String UNLOCK_ACHIEVEMENT = "unlock_achievement";
		public static final String POST_SCORE = "post_score";
	}

	public static class Param
	{
		public static final String CONTENT_TYPE = "content_type";
		public static final String ACHIEVEMENT_ID = "achievement_id";
		public static final String SCORE = "score";
		public static final String ITEM_CATEGORY = "item_category";
	}

	private static FirebaseAnalytics instance;

	public final List<Pair<String, Bundle>> events = new ArrayList<Pair<String, Bundle>>();
	public final Map<String, String> userProperties = new HashMap<String, String>();
	private boolean collectionEnabled = true;

	public static synchronized FirebaseAnalytics getInstance(Context context)
	{
		if (instance == null)
			instance = new FirebaseAnalytics();
		return instance;
	}

	public void setAnalyticsCollectionEnabled(boolean enabled)
	{
		Log.d("FirebaseAnalytics", "collection enabled " + enabled);
		collectionEnabled = enabled;
	}

	public void logEvent(String name, Bundle params)
	{
		if (!collectionEnabled)
			return;
		Log.d("FirebaseAnalytics", "event " + name + " " + params);
		// The name is not checked; Firebase drops events whose names exceed 40 characters or are
		// reserved.
		events.add(new Pair<String, Bundle>(name, params));
		if (events.size() > 100)
			events.remove(0);
	}

	public void setUserProperty(String name, String value)
	{
		if (!collectionEnabled)
			return;
		Log.d("FirebaseAnalytics", "user property " + name + "=" + value);
		// A null value is kept under its name; Firebase instead removes a property that is set to
		// null.
		userProperties.put(name, value);
	}
}
