package org.codechimp.apprater;

import android.net.Uri;

// Part of the AppRater stand-in: the Amazon Appstore page, amzn://apps/android?p=<package>.
public class AmazonMarket extends Market
{
	@Override
	Uri getPageUri(String packageName)
	{
		return Uri.parse("amzn://apps/android?p=" + packageName);
	}
}
