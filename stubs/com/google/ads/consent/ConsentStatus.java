package com.google.ads.consent;

// Stand-in for the consent SDK's ConsentStatus: no answer yet, or the user's choice of ads.
public enum ConsentStatus
{
	UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
