package com.drasaren.Media.zaman.jamil2020;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the cache. It keeps the application context that the app's components hand
 * it when they start; the cache's folder lies in that context's files.
 */
public final class NetworkUtils {
    static Context context;

    private NetworkUtils() {
    }

    public static void init(Context component) {
        context = component.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /** A network is up or coming up. */
    public static boolean isOnline() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnectedOrConnecting();
    }

    public static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /** Queued downloads start only on a connected network that is not metered. */
    public static boolean isDownloadAllowed() {
        return isConnected()
                && !((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered();
    }
}
