package org.codechimp.apprater;

import android.net.Uri;

// Part of the AppRater stand-in: the store whose page the Rate button opens.
public abstract class Market
{
	abstract Uri getPageUri(String packageName);
}
