// Stand-in for the ads SDK's request. With no ad service here, nothing reads what it carries.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    public static class Builder {

        /** Adds a test device. */
        public Builder b(String deviceId) {
            return this;
        }

        /** Adds extras for an ad network adapter. */
        public Builder a(Class<?> adapter, Bundle extras) {
            return this;
        }

        /** Builds the request. */
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
