/*
 * Captures one log entry so its database insert can run later on another executor, keeping the
 * timestamp from when it was logged.
 */
package com.syvorix.android.premium;

final class PendingLogRunnable implements Runnable {
	final String scope;
	final String log;
	final long time;

	@Override
	public final void run() {
		PremiumLogDatabase database = PremiumLogDatabase.instance;
		database.insertLog(scope, log, time);
	}

	PendingLogRunnable(String scope, String log, long time) {
		this.scope = scope;
		this.log = log;
		this.time = time;
	}
}
