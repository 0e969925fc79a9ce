/*
 * Broadcast receiver for package add, remove and replace events. It logs which package was
 * affected, and when that package matches one fixed name it asks the premium manager to recheck
 * the FEMA unlock key.
 */
package com.syvorix.android.premium;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PackageChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Any other action, including a null one, is ignored. For package broadcasts, the
		// scheme-specific part of the data URI is the package name.
		if (action != null && (action.equals("android.intent.action.PACKAGE_REPLACED")
				|| action.equals("android.intent.action.PACKAGE_REMOVED")
				|| action.equals("android.intent.action.PACKAGE_ADDED"))) {
			String receivedAction = intent.getAction();
			PremiumLogger logger = PremiumLogger.INSTANCE;
			logger.logUntagged("" + receivedAction + " received: subject app is " + intent.getData().getSchemeSpecificPart());
			if ("fema.serietv.premium".equals(intent.getData().getSchemeSpecificPart())) {
				PremiumLogger.INSTANCE.logFemaUnlock("Just installed, calling recheck");
				PremiumManager.Companion.getInstance().recheck(UnlockKey.FEMA_UNLOCK_KEY);
			}
		}
	}
}
