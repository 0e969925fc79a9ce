// Stand-in for the support library's connectivity helper.
package android.support.v4.e;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class a_2 {

    /**
     * True when the active network is connected.
     */
    public static boolean a(ConnectivityManager manager) {
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
