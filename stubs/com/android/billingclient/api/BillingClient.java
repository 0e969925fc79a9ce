// Stand-in for the Play billing library. It connects, holds no purchase and ends every purchase
// flow without one; only a test may complete a purchase, through completePurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final List<Purchase> purchases = new ArrayList<>();
    private static final List<BillingClient> clients = new ArrayList<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            BillingClient client = new BillingClient(listener);
            synchronized (clients) {
                clients.add(client);
            }
            return client;
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Calls back with OK before returning; the real client answers later, once bound to the
        // Play service.
        stateListener.onBillingSetupFinished(OK);
    }

    public List<Purchase> queryPurchases(String skuType) {
        synchronized (purchases) {
            return new ArrayList<>(purchases);
        }
    }

    /**
     * The flow ends without a purchase, as when the user leaves the store's dialog.
     */
    public int launchBillingFlow(Activity activity, String sku) {
        listener.onPurchasesUpdated(USER_CANCELED, null);
        return OK;
    }

    /**
     * For tests only: the store records a purchase of the SKU and tells every client, as a real
     * purchase flow ends.
     */
    public static void completePurchase(String sku) {
        List<Purchase> owned;
        synchronized (purchases) {
            purchases.add(new Purchase(sku));
            owned = new ArrayList<>(purchases);
        }
        List<BillingClient> all;
        synchronized (clients) {
            all = new ArrayList<>(clients);
        }
        for (BillingClient client : all) {
            client.listener.onPurchasesUpdated(OK, owned);
        }
    }
}
