/*
 * Runs the free edition's ads: consent, a banner placed by device and orientation, full-screen
 * interstitials, and pausing the game while an ad is open. The constructor requests consent info,
 * initializes the ads SDK, builds the banner, preloads an interstitial and starts AppLovin, in
 * that order. Consent results are stored in prefs as EU_User and EU_Consent, and buildAdRequest
 * reads them for each ad request made here. Interstitials live in fullAd and pendingFullAd, filled
 * by the load callback and cleared on dismiss, while showFullAd and onAdFlowDone report back
 * through the activity's onCheckAgain and onPreGameAdDone depending on AppUtil.preGameAds.
 */
package com.soltenix.WordShakerAndroidFree;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.soltenix.WordShakerBase.AnalyticsLogger;
import com.soltenix.WordShakerBase.WordShakerActivity;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import app.game.AppUtil;
import app.game.Logger;

public class AdManager
{
	String publisherId = "pub-0000000000000000";
	String appId = "ca-app-pub-0000000000000000~0000000000";

	String fullAdUnitId = "ca-app-pub-0000000000000000/0000000001";
	String fullAdUnitIdFallback = "ca-app-pub-0000000000000000/0000000002";

	String bannerAdUnitIdAlt = "ca-app-pub-0000000000000000/0000000003";
	String topBannerAdUnitId = "ca-app-pub-0000000000000000/0000000004";
	String boxBannerAdUnitId = "ca-app-pub-0000000000000000/0000000005";
	String spareBannerAdUnitId = "ca-app-pub-0000000000000000/0000000006";
	String bannerAdUnitId = "ca-app-pub-0000000000000000/0000000007";

	String testBannerAdUnitId = "ca-app-pub-3940256099942544/9214589741";


	static private String logTag = "Ads";

	View rootView;
	private InterstitialAd fullAd;
	private AdView bannerView;
	private boolean fullAdAllowed = AppUtil.fullAdAllowedDefault;
	InterstitialAd pendingFullAd = null;

	ConsentForm consentForm = null;
	WordShakerFreeActivity activity;
	/**
	 * Builds an anchored adaptive banner for the screen width in dp, e.g. 1080 px at density 2.75
	 * gives 392 dp after the int cast.
	 */
	private AdSize getAdSize()
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		int adWidth = (int) (widthPixels / density);

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
	}


	public AdManager(final WordShakerFreeActivity activity, View rootView)
	{
		this.activity = activity;
		this.rootView = rootView;

		// The consent listener runs later, so the banner and interstitial requests below use
		// whatever consent values were stored on an earlier run.
		requestConsentInfo();

		MobileAds.initialize(activity, new OnInitializationCompleteListener()
		{
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus)
			{
				Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
				for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet())
				{
					String adapterClass = entry.getKey();
					AdapterStatus status = entry.getValue();

					AdapterStatus.State state = status.getInitializationState();
					Logger.logWithTag(logTag, "key = " + adapterClass + ", state = " + state.name() + ", desc = " + status.getDescription());
				}
				// Set once the SDK reports ready, so ads play at a tenth of the app volume.
				MobileAds.setAppVolume(0.1f);
			}
		});

		refreshBannerAd();

		preloadFullAd();

		AppLovinSdk.initializeSdk(activity);
	}

	/**
	 * A loaded ad goes into both pendingFullAd and fullAd; a failed load clears only pendingFullAd
	 * and leaves any held fullAd as it was.
	 */
	InterstitialAdLoadCallback createFullAdLoadCallback()
	{
		return new InterstitialAdLoadCallback()
		{
			@Override
			public void onAdLoaded(InterstitialAd interstitialAd)
			{
				pendingFullAd = interstitialAd;
				fullAd = interstitialAd;
				Logger.logWithTag(Logger.tag, "onFullAdLoaded " + fullAd);
			}
			
			@Override
			public void onAdFailedToLoad(LoadAdError error)
			{
				Logger.logWithTag(Logger.tag, error.toString());
				pendingFullAd = null;
			}
		};
	}

	boolean isLandscape()
	{
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The ShowFullAds pref defaults to false, so with it unset no ad is requested through
	 * loadFullAdInternal.
	 */
	public void loadFullAd(String adUnit)
	{
		Logger.log("loadFullAd " + adUnit);
		if (AppUtil.prefs.getBoolean("ShowFullAds", false) && fullAd == null)
		{
			fullAd = loadFullAdInternal(adUnit);
		}

		// A further load starts only while an ad is already held; its result replaces fullAd
		// through the load callback.
		if (fullAd != null)
		{
			Logger.log("loadFullAd loading...");
			AdRequest req = buildAdRequest();
			InterstitialAd.load(activity, adUnit, req, createFullAdLoadCallback());
		}
	}

	AdRequest buildAdRequest()
	{
		Bundle extras = new Bundle();

		// EU users without consent get non-personalized ads
		if (AppUtil.prefs.getBoolean("EU_User", false) && !AppUtil.prefs.getBoolean("EU_Consent", false))
		{
			Logger.log("admob NON PERSONALIZED ADS");
			extras.putString("npa", "1");
		}

		// The extras bundle is attached even when empty, so only the npa flag changes between
		// requests.
		return new AdRequest.Builder()
				.addNetworkExtrasBundle(AdMobAdapter.class, extras)
				.build();
	}

	/**
	 * In pre-game mode a held ad is shown first; if one was shown, fullAdAllowed becomes false and
	 * nothing is loaded, otherwise the primary unit is loaded. Outside that mode full ads are
	 * always allowed and a load is requested.
	 */
	public void refreshFullAd()
	{
		if (AppUtil.preGameAds)
		{
			fullAdAllowed = !showFullAd();
			if (fullAdAllowed)
			{
				loadFullAd(fullAdUnitId);
			}
		}
		else
		{
			fullAdAllowed = true;
			loadFullAd(fullAdUnitId);
		}
	}

	/**
	 * Clearing fullAd on dismiss lets the next loadFullAd request a new ad; in pre-game mode the
	 * activity is told the ad is done and the fallback unit is requested.
	 */
	class FullAdDismissCallback extends FullScreenContentCallback
	{
		@Override
		public void onAdDismissedFullScreenContent()
		{
			super.onAdDismissedFullScreenContent();
			fullAd = null;
			activity.onCheckAgain();
			if (AppUtil.preGameAds)
			{
				activity.onPreGameAdDone();
				loadFullAd(fullAdUnitIdFallback);
			}
		}
	}

	class InterstitialAdListener extends AdListener
	{
		@Override
		public void onAdLoaded()
		{
		}

		@Override
		public void onAdFailedToLoad(LoadAdError error)
		{
			Logger.log("admob onAdLoaded onFailedToReceiveAd: " + error);
		}

		@Override
		public void onAdOpened()
		{
			// Pauses the shared game logic while the ad covers the screen.
			WordShakerActivity.logic.pause();
		}

		@Override
		public void onAdClosed()
		{
			activity.onCheckAgain();
			if (AppUtil.preGameAds)
			{
				activity.onPreGameAdDone();
				loadFullAd(fullAdUnitIdFallback);
			}
		}
	}

	/**
	 * When an ad is shown, onCheckAgain comes later from the dismiss callback; when none is shown
	 * or full ads are not allowed, it is called here at once.
	 */
	public void onAdFlowDone()
	{
		if (fullAdAllowed)
		{
			if (!showFullAd())
			{
				activity.onCheckAgain();
			}
		}
		else
		{
			activity.onCheckAgain();
		}
	}

	/**
	 * onComplete fires on success and failure alike, so startFirebase runs whichever way the
	 * anonymous sign-in ends.
	 */
	protected void signInFirebase()
	{
		final FirebaseAuth auth = FirebaseAuth.getInstance();
		auth.addAuthStateListener(new FirebaseAuth.AuthStateListener()
		{
			@Override
			public void onAuthStateChanged(FirebaseAuth firebaseAuth)
			{

			}
		});

		auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener()
		{
			@Override
			public void onComplete(Task task)
			{
				startFirebase();
			}
		});
	}

	public void preloadFullAd()
	{
		if (AppUtil.preGameAds)
			loadFullAd(fullAdUnitIdFallback);
	}

	/**
	 * bannerView is used without a check, so a banner must already exist; INVISIBLE keeps its
	 * space in the layout.
	 */
	public void setBannerVisible(boolean visible)
	{
		bannerView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	class BannerAdListener extends AdListener
	{
		/**
		 * Reveals the first container found among adspacebox, adspace and adspacetop, in that
		 * order; e.g. a layout with only adspacetop falls through both earlier lookups to the last
		 * branch.
		 */
		@Override
		public void onAdLoaded()
		{
			// No banner is held, so there is nothing to log or reveal.
			if (bannerView == null)
				return;

			Logger.log("admob onAdLoaded " + bannerView.getResponseInfo().getMediationAdapterClassName() + " " + bannerView.getAdSize());

			AppUtil.isTablet();

			LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.adspacebox);
			if (ll != null)
			{
				Logger.log("admob onAdLoaded making adspacebox vis: " + ll);
				ll.setVisibility(View.VISIBLE);
			}
			else
			{
				ll = (LinearLayout) rootView.findViewById(R.id.adspace);
				if (ll != null)
				{
					Logger.log("admob onAdLoaded making adspace vis: " + ll);
					ll.setVisibility(View.VISIBLE);
				}
			}

			if (ll == null)
			{
				ll = (LinearLayout) rootView.findViewById(R.id.adspacetop);
				if (ll != null)
				{
					Logger.log("admob onAdLoaded making adspacetop vis: " + ll);
					ll.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onAdFailedToLoad(LoadAdError error)
		{
			Logger.log("admob onAdLoaded onFailedToReceiveAd: " + error);
		}

		@Override
		public void onAdOpened()
		{
			WordShakerActivity.logic.pause();
		}

		@Override
		public void onAdClosed()
		{
			// Resumes the game logic paused when the banner opened.
			WordShakerActivity.logic.resume();
		}
	}

	/**
	 * Replaces bannerView with a fixed-size banner, centers it in the given container, shows the
	 * container and starts loading.
	 */
	void addBannerToLayout(LinearLayout ll, AdSize size, String unitId)
	{
		Logger.log("admob setupAdmobAnyAd: " + size);
		AppUtil.isTablet();
		{
			bannerView = new AdView(activity);
			bannerView.setAdSize(size);
			bannerView.setAdUnitId(unitId);
			bannerView.setAdListener(new BannerAdListener());
			ll.addView(bannerView);
			ll.setGravity(Gravity.CENTER);
			ll.setVisibility(View.VISIBLE);

			AdRequest adRequest = buildAdRequest();
			bannerView.loadAd(adRequest);
		}
	}

	void setupBannerAd()
	{
		Logger.log("admob setupAdmobBannerAd");
		AppUtil.isTablet();
		{
			bannerView = new AdView(activity);
			AdSize size = getAdSize();
			bannerView.setAdSize(size);
			bannerView.setAdUnitId(bannerAdUnitId);
			bannerView.setAdListener(new BannerAdListener());
			LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.adspace);
			// With no adspace container the new banner stays in bannerView unattached and never
			// loaded, until the next refresh destroys it.
			if (ll == null)
				return;

			ll.addView(bannerView);
			ll.setVisibility(View.VISIBLE);

			AdRequest adRequest = buildAdRequest();
			bannerView.loadAd(adRequest);
		}
	}

	/**
	 * Returns false when the layout has no adspacebox, so the caller knows nothing was placed.
	 */
	boolean setupBoxBannerAd(String unitId)
	{
		AppUtil.isTablet();
		LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.adspacebox);
		if (ll != null)
		{
			addBannerToLayout(ll, AdSize.MEDIUM_RECTANGLE, unitId);
		}
		else
			return false;
		return true;
	}

	/**
	 * Returns false when the layout has no adspacetop; otherwise shows it and loads a smart banner
	 * there.
	 */
	boolean setupTopBannerAd(String unitId)
	{
		AppUtil.isTablet();
		LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.adspacetop);
		if (ll != null)
		{
			ll.setVisibility(View.VISIBLE);
			addBannerToLayout(ll, AdSize.SMART_BANNER, unitId);
		}
		else
			return false;
		return true;
	}

	public void refreshBannerAd()
	{
		if (bannerView != null)
		{
			// Taken off its container too, so a refresh leaves one banner showing.
			if (bannerView.getParent() != null)
				((ViewGroup) bannerView.getParent()).removeView(bannerView);
			// Releases the old ad view before a new one is created below.
			bannerView.destroy();
			bannerView = null;
		}

		// Tablets in landscape try the top slot and fall back to the box slot, e.g. a landscape
		// layout without adspacetop gets the medium rectangle; other devices get the adaptive
		// banner in adspace.
		if (AppUtil.isTablet() && isLandscape())
		{
			if (!setupTopBannerAd(topBannerAdUnitId))
				setupBoxBannerAd(boxBannerAdUnitId);
		}
		else
		{
			setupBannerAd();
		}
	}

	void requestConsentInfo()
	{
		ConsentInformation ci = ConsentInformation.getInstance(activity);
		String[] publisherIds = {publisherId};
		ci.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener()
		{
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus)
			{
				Logger.log("Admob consent status: " + consentStatus);
				// The EEA flag here is only logged; saveConsentStatus reads it again to store it.
				ConsentInformation consentInfo = ConsentInformation.getInstance(activity);
				boolean eu = consentInfo.isRequestLocationInEeaOrUnknown();
				Logger.log("Admob consent EU: " + eu);

				saveConsentStatus();

				// Only an unknown status prompts the user; a known one is just saved to prefs.
				if (consentStatus == ConsentStatus.UNKNOWN)
				{
					showConsentForm();
				}
			}

			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription)
			{
				// On failure the stored consent prefs keep their previous values.
				Logger.log("Admob consent failed: " + errorDescription);
			}
		});
	}

	InterstitialAd loadFullAdInternal(String adUnit)
	{
		if (!AppUtil.prefs.getBoolean("ShowFullAds", false))
		{
			return null;
		}
		if (adUnit == null)
			adUnit = fullAdUnitId;
		AdRequest adRequest = buildAdRequest();

		InterstitialAdListener iListener = new InterstitialAdListener();
		// Cleared first, so an ad shown before is never returned again.
		pendingFullAd = null;
		InterstitialAd.load(activity, adUnit, adRequest, createFullAdLoadCallback());
		// Returns whatever the load callback has stored in pendingFullAd by the time load returns;
		// the callback also sets fullAd itself.
		return pendingFullAd;
	}

	void showConsentForm()
	{
		URL privacyUrl = null;
		try
		{
			privacyUrl = new URL("http://www.privacy.example/pp.html");
		}
		catch (MalformedURLException e)
		{
			// On a malformed URL privacyUrl stays null and the form is built with null.
			e.printStackTrace();
		}

		consentForm = new ConsentForm.Builder(activity, privacyUrl)
				.withListener(new ConsentFormListener()
				{
					@Override
					public void onConsentFormLoaded()
					{
						Logger.log("Admob consent form loaded");
						// The form is shown only once it has loaded, since load is started at the
						// end of this method.
						consentForm.show();
					}

					@Override
					public void onConsentFormOpened()
					{
						Logger.log("Admob consent form opened");
					}

					@Override
					public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
					{
						Logger.log("Admob consent form closed status=" + consentStatus + " adfree=" + userPrefersAdFree);
						AppUtil.prefs.edit().putBoolean("EU_PrefersAdFree", userPrefersAdFree).apply();
						// Saving again after the form closes makes EU_Consent follow the user's
						// choice for later ad requests.
						saveConsentStatus();
					}

					@Override
					public void onConsentFormError(String errorDescription)
					{
						Logger.log("Admob consent form error: " + errorDescription);
					}
				})
				.withPersonalizedAdsOption()
				.withNonPersonalizedAdsOption()
				.build();

		consentForm.load();
	}

	/**
	 * Returns true only when a held ad is shown, with the dismiss callback attached first; with
	 * none held, pre-game mode requests the fallback unit and tells the activity the pre-game ad
	 * is done at once.
	 */
	public boolean showFullAd()
	{
		Logger.log("showFullAd");
		if (fullAd != null)
		{
			fullAd.setFullScreenContentCallback(new FullAdDismissCallback());
			fullAd.show(activity);
			return true;
		}
		else
		{
			if (AppUtil.preGameAds)
			{
				loadFullAd(fullAdUnitIdFallback);
				activity.onPreGameAdDone();
			}
			return false;
		}
	}

	protected void startFirebase()
	{
		Logger.log("Firebase starting...");
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.build();
	}

	void saveConsentStatus()
	{
		ConsentInformation consentInfo = ConsentInformation.getInstance(activity);
		ConsentStatus consentStatus = consentInfo.getConsentStatus();
		boolean eu = consentInfo.isRequestLocationInEeaOrUnknown();
		Logger.log("Admob consent eu=" + eu + " status=" + consentStatus);
		AppUtil.prefs.edit().putBoolean("EU_User", eu).apply();
		// EU_Consent is true only for PERSONALIZED; e.g. an EEA user who picked NON_PERSONALIZED
		// gets EU_User true and EU_Consent false, so buildAdRequest adds npa.
		AppUtil.prefs.edit().putBoolean("EU_Consent", consentStatus == ConsentStatus.PERSONALIZED).apply();

		// AppLovin's consent follows the status, so a withdrawn consent reaches it too.
		AppLovinPrivacySettings.setHasUserConsent(consentStatus == ConsentStatus.PERSONALIZED, activity);
		// The consent status goes to analytics only for EEA users; others get just the user flag.
		if (eu)
		{
			AnalyticsLogger.logKeyValue("eeu_user", "true");
			AnalyticsLogger.logKeyValue("eeu_consent", consentStatus.toString());
		}
		else
		{
			AnalyticsLogger.logKeyValue("eeu_user", "false");
		}
	}
}
