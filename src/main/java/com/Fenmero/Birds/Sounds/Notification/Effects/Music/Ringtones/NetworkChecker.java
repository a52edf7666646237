package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is available, without needing a Context from the caller.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * Asks the ConnectivityManager of the running application whether its active network is
     * connected. When no application can be reached (or it may not read the network state), the
     * answer is false.
     */
    public static boolean isAvailable() {
        Context application = currentApplication();
        if (application != null) {
            try {
                ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (manager != null) {
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    return info != null && info.isConnected();
                }
            } catch (SecurityException ignored) {
                // Without ACCESS_NETWORK_STATE the network reads as unavailable.
            }
        }
        return false;
    }

    /**
     * The process's Application, read through the hidden ActivityThread.currentApplication();
     * null when there is none.
     */
    private static Context currentApplication() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return application instanceof Context ? (Context) application : null;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
