/*
 * Reports whether the device has a connected active network, asking the system through the context
 * stored when the app started.
 */
package com.ixtato.soolkingbebeallonovandro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    /**
     * Set by AudioCacheApplication when the app starts.
     */
    static Context context;

    private NetworkUtils() {
    }

    public static boolean isAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null NetworkInfo, meaning no active network, counts as unavailable.
        return info != null && info.isConnected();
    }
}
