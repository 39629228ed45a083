/*
 * No getters here; the SDK's LoadAdError, an AdError, has getCode and getMessage.
 */
package com.google.android.gms.ads;

// Stand-in for the Google Mobile Ads SDK's LoadAdError: a code and a message. The stand-in ads never fail,
// so nothing here makes one.
public class LoadAdError
{
	private final int code;
	private final String message;

	public LoadAdError(int code, String message)
	{
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString()
	{
		return "LoadAdError " + code + ": " + message;
	}
}
