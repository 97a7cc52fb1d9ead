package net.callanor.quranmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for code without a Context (also background threads). {@link #init} stores the
 * application context; before that every check answers false.
 */
public final class NetworkConnectivity {
    private static volatile Context appContext;

    private NetworkConnectivity() {
    }

    public static void init(Context context) {
        // The application context is kept so that no Activity is held. init may be called again
        // with any context.
        appContext = context.getApplicationContext();
    }

    /** True when the active network is connected Wi-Fi. */
    public static boolean isOnWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when any network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, and both checks then answer
        // false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
