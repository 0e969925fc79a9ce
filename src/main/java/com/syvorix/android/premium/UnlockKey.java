package com.syvorix.android.premium;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.syvorix.android.premium.unlock.UnlockKeyReceiver;

import java.util.concurrent.CountDownLatch;

import kotlin.Unit;

/**
 * The ways premium can be unlocked; PremiumManager keeps one status per key.
 */
public enum UnlockKey implements PremiumAccess {
    /**
     * The in-app purchase of PremiumManager's SKU.
     */
    APP_UNLOCK_KEY {
        /**
         * Blocks until billing answers, so it must run off the main thread.
         */
        @Override
        public PremiumStatus getStatus() {
            PremiumManager manager = PremiumManager.Companion.getInstance();
            // Stays ERROR unless billing answers; an array so the lambda can write it.
            PremiumStatus[] status = {PremiumStatus.ERROR};
            // Released by either callback given to whenBillingReady, so the wait ends whether
            // billing becomes ready or not.
            CountDownLatch answered = new CountDownLatch(1);
            manager.whenBillingReady(client -> {
                // Billing answered: NOT_PRESENT unless some purchase matches the SKU; several
                // matches still give OK.
                status[0] = PremiumStatus.NOT_PRESENT;
                for (Purchase purchase : client.queryPurchases(BillingClient.SkuType.INAPP)) {
                    if (manager.getAppUnlockKeySku().equals(purchase.getSku())) {
                        status[0] = PremiumStatus.OK;
                    }
                }
                answered.countDown();
                return Unit.INSTANCE;
            }, answered::countDown);
            try {
                answered.await();
            } catch (InterruptedException e) {
                // An interrupted wait reports ERROR even if the callback had already written a
                // status.
                status[0] = PremiumStatus.ERROR;
            }
            PremiumLogger.INSTANCE.logAppUnlock("Status = " + status[0]);
            return status[0];
        }

        /**
         * The result arrives through PremiumManager's PurchasesUpdatedListener.
         */
        @Override
        public void requestPurchase(Activity activity) {
            PremiumManager manager = PremiumManager.Companion.getInstance();
            PremiumLogger.INSTANCE.logAppUnlock("Purchase requested");
            // If billing never becomes ready, only a log line remains; nothing is shown to the
            // user from here.
            manager.whenBillingReady(client -> {
                client.launchBillingFlow(activity, manager.getAppUnlockKeySku());
                return Unit.INSTANCE;
            }, () -> PremiumLogger.INSTANCE.logAppUnlock("Billing unavailable, purchase not started"));
        }
    },
    /**
     * The separate unlock-key app, asked through UnlockKeyReceiver.
     */
    FEMA_UNLOCK_KEY {
        @Override
        public PremiumStatus getStatus() {
            return UnlockKeyReceiver.Companion.requestStatus();
        }

        /**
         * Opens the store page of the unlock-key app; PackageChangeReceiver rechecks once it is
         * installed.
         */
        @Override
        public void requestPurchase(Activity activity) {
            // With no app able to open market: links, startActivity throws
            // ActivityNotFoundException to the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=fema.serietv.premium")));
        }
    }
}
