package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;

// Stand-in for the consent SDK's ConsentForm: a plain two-choice AlertDialog (personalised or
// non-personalised ads). load reports loaded at once; the choice is stored through ConsentInformation and
// reported as onConsentFormClosed(status, false).
public class ConsentForm
{
	private final Context context;
	private final URL privacyUrl;
	private final ConsentFormListener listener;

	private ConsentForm(Builder builder)
	{
		context = builder.context;
		privacyUrl = builder.privacyUrl;
		listener = builder.listener;
	}

	/**
	 * The real form loads over the network and can fail through onConsentFormError; here it always
	 * reports loaded at once.
	 */
	public void load()
	{
		listener.onConsentFormLoaded();
	}

	/**
	 * The real show fails unless load has finished; here show works at any time and shows an
	 * AlertDialog instead of the real web form.
	 */
	public void show()
	{
		new AlertDialog.Builder(context)
				.setTitle("Ads")
				.setMessage("May the ads you see be chosen for you? Privacy policy: " + privacyUrl)
				.setCancelable(false)
				.setPositiveButton("Personalised ads", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						choose(ConsentStatus.PERSONALIZED);
					}
				})
				.setNegativeButton("Non-personalised ads", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						choose(ConsentStatus.NON_PERSONALIZED);
					}
				})
				.show();
		listener.onConsentFormOpened();
	}

	private void choose(ConsentStatus consentStatus)
	{
		ConsentInformation.getInstance(context).setConsentStatus(consentStatus);
		listener.onConsentFormClosed(consentStatus, false);
	}

	public static class Builder
	{
		private final Context context;
		private final URL privacyUrl;
		private ConsentFormListener listener;

		public Builder(Context context, URL privacyUrl)
		{
			this.context = context;
			this.privacyUrl = privacyUrl;
		}

		public Builder withListener(ConsentFormListener listener)
		{
			this.listener = listener;
			return this;
		}

		// The form always offers both choices.
		public Builder withPersonalizedAdsOption()
		{
			return this;
		}

		public Builder withNonPersonalizedAdsOption()
		{
			return this;
		}

		public ConsentForm build()
		{
			return new ConsentForm(this);
		}
	}
}
