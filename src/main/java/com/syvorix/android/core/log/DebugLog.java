/*
 * Gates debug logging on a flag that is resolved once and then cached: debug() writes to Logcat
 * only when the flag is set, and otherwise returns 0 without logging.
 */
package com.syvorix.android.core.log;

import android.os.Build;
import android.util.Log;

//For logging, enabled only on known device serials
public class DebugLog {

    /**
     * When non-null, this value decides the flag outright and the serial check is skipped.
     */
    private static final Boolean debugOverride = null;

    private static Boolean debugEnabled;

    public static int debug(String tag, String message) {
        if (isDebugEnabled()) {
            return Log.d(tag, message);
        }
        return 0;
    }

    public static boolean isDebugEnabled() {
        resolveDebugEnabled();
        return debugEnabled;
    }

    private static void resolveDebugEnabled() {
        // The flag is resolved only on first use, and later calls reuse the cached value.
        if (debugEnabled == null) {
            if (debugOverride != null) {
                debugEnabled = debugOverride;
            } else if (Build.SERIAL != null){
                // Only the listed serials enable logging; any other serial, or a null one,
                // disables it.
                switch (Build.SERIAL) {
                    case "0146AFFD1200F003":
                    case "HT4B5JT03659":
                    case "9bb6831d":
                    case "d6af6ae8":
                    case "0e518a7e0c5a2315":
                    case "0d1182061408226f":
                        debugEnabled = true;
                        break;
                    default:
                        debugEnabled = false;
                        break;
                }
            } else {
                debugEnabled = false;
            }
        }
    }
}
