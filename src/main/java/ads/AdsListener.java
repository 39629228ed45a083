/*
 * Callback that AdsEvents runs once per added listener, while holding its lock.
 */
package ads;

/**
 * Hears from AdsEvents when the ads SDK is ready.
 */
public interface AdsListener {
	void onAdsReady();
}
