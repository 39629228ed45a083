package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the Google Mobile Ads SDK's MobileAds: initialize answers its listener at once with one
// adapter, the AdMob one, READY. No network.
public class MobileAds
{
	public static void initialize(Context context, OnInitializationCompleteListener listener)
	{
		Map<String, AdapterStatus> statusMap = new HashMap<String, AdapterStatus>();
		statusMap.put(AdMobAdapter.class.getName(), new AdapterStatus(AdapterStatus.State.READY, "stand-in"));
		// Called before initialize returns; the SDK calls it later, once its adapters finish
		// starting.
		listener.onInitializationComplete(new InitializationStatus(statusMap));
	}

	public static void setAppVolume(float volume)
	{
		Log.d("MobileAds", "setAppVolume " + volume);
	}
}
