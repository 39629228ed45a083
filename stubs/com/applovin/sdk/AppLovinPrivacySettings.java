package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

// Stand-in for the AppLovin SDK's AppLovinPrivacySettings: setHasUserConsent only logs.
public class AppLovinPrivacySettings
{
	public static void setHasUserConsent(boolean hasUserConsent, Context context)
	{
		// The real SDK keeps the consent flag; nothing is kept here.
		Log.d("AppLovinPrivacySettings", "setHasUserConsent " + hasUserConsent);
	}
}
