package com.oblemex.elaid.alagate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    /**
     * Hands the checker the context it asks the ConnectivityManager through
     */
    static void init(Context context) {
        // Keeps the application context so the static field holds no activity or service.
        NetworkChecker.context = context.getApplicationContext();
    }

    /**
     * Returns true while the device has a connected network
     */
    public static boolean isAvailable() {
        // Reports false until init has been called.
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
