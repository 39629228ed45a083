package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

// Stand-in for the consent SDK's ConsentInformation: the consent status is kept on the device, in the
// SharedPreferences file "consent" under "status" (UNKNOWN until ConsentForm stores a choice); every user
// counts as in the EEA or unknown. No network: requestConsentInfoUpdate answers at once.
public class ConsentInformation
{
	private final SharedPreferences prefs;

	private ConsentInformation(Context context)
	{
		prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
	}

	public static ConsentInformation getInstance(Context context)
	{
		// A new object each call, where the real class returns one shared instance.
		return new ConsentInformation(context);
	}

	public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener)
	{
		listener.onConsentInfoUpdated(getConsentStatus());
	}

	public ConsentStatus getConsentStatus()
	{
		return ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name()));
	}

	/**
	 * Package-private here, while the real setConsentStatus is public.
	 */
	void setConsentStatus(ConsentStatus consentStatus)
	{
		prefs.edit().putString("status", consentStatus.name()).apply();
	}

	public boolean isRequestLocationInEeaOrUnknown()
	{
		return true;
	}
}
