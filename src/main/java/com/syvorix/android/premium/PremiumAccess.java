package com.syvorix.android.premium;

import android.app.Activity;

/**
 * Exposes the premium status and the purchase request
 */
public interface PremiumAccess {

    /**
     * Current premium state, LOADING while a check runs.
     */
    PremiumStatus getStatus();

    void requestPurchase(Activity activity);

}
