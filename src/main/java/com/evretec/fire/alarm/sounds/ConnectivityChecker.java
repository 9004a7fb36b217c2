/*
 * Checks the device's currently active network: one query asks whether it is connected, the other
 * whether it is connected and not roaming. Both ask ConnectivityManager on every call instead of
 * caching. They read the static context that init stores, so init must run before either query.
 */
package com.evretec.fire.alarm.sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's active network. SoundboardApplication hands it the application
 * context once, when the program starts.
 */
public final class ConnectivityChecker {
    private static Context appContext;

    private ConnectivityChecker() {
    }

    public static void init(Context context) {
        // getApplicationContext keeps the static field from holding on to an activity's context.
        appContext = context.getApplicationContext();
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * Whether downloads may start now: connected, and not roaming.
     */
    public static boolean isNetworkAllowed() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && !info.isRoaming();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, and both queries then answer false.
        return manager.getActiveNetworkInfo();
    }
}
