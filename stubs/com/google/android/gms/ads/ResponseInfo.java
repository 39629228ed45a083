package com.google.android.gms.ads;

import com.google.ads.mediation.admob.AdMobAdapter;

// Stand-in for the Google Mobile Ads SDK's ResponseInfo: every stand-in ad is served by the AdMob adapter.
public class ResponseInfo
{
	public String getMediationAdapterClassName()
	{
		return AdMobAdapter.class.getName();
	}
}
