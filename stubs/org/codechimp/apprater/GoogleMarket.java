package org.codechimp.apprater;

import android.net.Uri;

// Part of the AppRater stand-in: the Google Play page, market://details?id=<package>.
public class GoogleMarket extends Market
{
	@Override
	Uri getPageUri(String packageName)
	{
		return Uri.parse("market://details?id=" + packageName);
	}
}
