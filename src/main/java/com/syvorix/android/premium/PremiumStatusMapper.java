package com.syvorix.android.premium;

import com.syvorix.compat.java.util.function.Function;

//Maps the premium status to whether ads are shown, keeping the last value while loading
public final class PremiumStatusMapper implements Function {

    /**
     * LOADING keeps the previous answer once one exists; only the first value, even LOADING, sets
     * the cache directly.
     */
    public Boolean mapToBoolean(PremiumStatus status) {
        if (status != null && (cachedValue == null || status != PremiumStatus.LOADING)) {
            cachedValue = status.isBlocking();
        }

        Boolean value = cachedValue;
        // Null only when the very first status passed in was null.
        if (value == null) {
            throw new NullPointerException();
        }

        return value;
    }

    @Override
    public Object apply(Object o) {
        return mapToBoolean((PremiumStatus) o);
    }

    private Boolean cachedValue;

    PremiumStatusMapper() {
    }
}
