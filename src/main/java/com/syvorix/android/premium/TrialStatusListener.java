/*
 * Shared observer attached to the combined global premium status that logs each new value through
 * the premium logger; the old value and the auto-change flag are not used.
 */
package com.syvorix.android.premium;

import com.syvorix.observable.Observer;
import com.syvorix.provider.Provider;

final class TrialStatusListener<T> implements Observer {
	public static final TrialStatusListener INSTANCE;

	public final void onStatusChanged(Provider<? extends PremiumStatus> p, PremiumStatus oldStatus, PremiumStatus newStatus, boolean wasAutoChange) {
		PremiumLogger logger = PremiumLogger.INSTANCE;
		logger.logUntagged("Global status = " + newStatus);
	}

	@Override
	public void onDataChanged(Provider p, Object oldValue, Object newValue, boolean wasAutoChange) {
		// The casts assume the observed provider holds PremiumStatus values; anything else throws
		// ClassCastException.
		onStatusChanged(p, (PremiumStatus) oldValue, (PremiumStatus) newValue, wasAutoChange);
	}

	static {
		TrialStatusListener listener = new TrialStatusListener();
		INSTANCE = listener;
	}
}
