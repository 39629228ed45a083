/*
 * Keeps a one-way ready flag and a queue of waiting listeners, so each added listener hears
 * onAdsReady once, whether it was added before or after readiness. Both methods share one lock, so
 * no listener can slip in between setting the flag and emptying the queue.
 */
package ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells listeners that the ads SDK is ready. A listener added after that hears it at once.
 */
public class AdsEvents {
	/**
	 * The one shared instance that AdsManager reports to and that listeners register with.
	 */
	public static final AdsEvents events = new AdsEvents();

	private final List<AdsListener> listeners = new ArrayList<AdsListener>();
	private boolean ready = false;

	public synchronized void addListener(AdsListener listener) {
		if (ready) {
			listener.onAdsReady();
		} else {
			listeners.add(listener);
		}
	}

	synchronized void adsReady() {
		ready = true;
		for (AdsListener listener : listeners) {
			listener.onAdsReady();
		}
		// Cleared because later listeners are called at once by addListener and never queued, so
		// queued ones are not held after they have been told.
		listeners.clear();
	}
}
