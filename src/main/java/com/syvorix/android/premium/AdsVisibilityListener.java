/*
 * Shared observer of the show-ads provider that logs each new value through the premium logger; it
 * ignores the old value and the auto-change flag.
 */
package com.syvorix.android.premium;

import com.syvorix.observable.Observer;
import com.syvorix.provider.Provider;

final class AdsVisibilityListener<T> implements Observer {
	public static final AdsVisibilityListener INSTANCE;

	public final void onAdsChanged(Provider<? extends Boolean> p, Boolean oldShowAds, Boolean newShowAds, boolean wasAutoChange) {
		PremiumLogger logger = PremiumLogger.INSTANCE;
		logger.logUntagged("Show ads = " + newShowAds);
	}

	@Override
	public void onDataChanged(Provider p, Object oldValue, Object newValue, boolean wasAutoChange) {
		// Casts the untyped values to Boolean, so a non-Boolean value throws ClassCastException.
		onAdsChanged(p, (Boolean) oldValue, (Boolean) newValue, wasAutoChange);
	}

	static {
		AdsVisibilityListener listener = new AdsVisibilityListener();
		INSTANCE = listener;
	}
}
