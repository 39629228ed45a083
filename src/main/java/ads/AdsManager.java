/*
 * Starts the Google Mobile Ads SDK with the Application context on each call to init. When the SDK
 * reports completion, control passes to AdsEvents, which releases its queued listeners. The
 * completion status is not looked at, so readiness is signalled whatever it says.
 */
package ads;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Starts the ads SDK; when it reports ready, AdsEvents tells its listeners.
 */
public class AdsManager {
	public static final AdsManager instance = new AdsManager();

	public void init(Application application) {
		MobileAds.initialize(application, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus status) {
				AdsEvents.events.adsReady();
			}
		});
	}
}
