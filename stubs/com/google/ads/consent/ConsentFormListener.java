package com.google.ads.consent;

// Stand-in for the consent SDK's ConsentFormListener: what ConsentForm reports; each does nothing unless
// overridden.
public abstract class ConsentFormListener
{
	public void onConsentFormLoaded()
	{
	}

	public void onConsentFormOpened()
	{
	}

	public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
	{
	}

	public void onConsentFormError(String errorDescription)
	{
	}
}
