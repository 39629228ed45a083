package com.google.ads.consent;

// Stand-in for the consent SDK's ConsentInfoUpdateListener: told the stored consent status.
public interface ConsentInfoUpdateListener
{
	void onConsentInfoUpdated(ConsentStatus consentStatus);

	void onFailedToUpdateConsentInfo(String errorDescription);
}
