package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

// Stand-in for the AppLovin SDK's AppLovinSdk: initializeSdk only logs. No network.
public class AppLovinSdk
{
	public static void initializeSdk(Context context)
	{
		// The real SDK also starts the SDK here.
		Log.d("AppLovinSdk", "initializeSdk");
	}
}
