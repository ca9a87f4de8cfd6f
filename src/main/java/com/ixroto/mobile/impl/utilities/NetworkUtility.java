/*
 * Lazy singleton bound to the application context in Globals. getInstance returns null while that
 * context is null and tries again on the next call; once created, it keeps the context it was
 * given.
 */
package com.ixroto.mobile.impl.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether a network is connected. Null until the application context is known.
 */
public class NetworkUtility {

    private static NetworkUtility instance;

    private final Context context;

    private NetworkUtility(Context context) {
        this.context = context;
    }

    public static synchronized NetworkUtility getInstance() {
        if (instance == null && Globals.applicationContext != null) {
            instance = new NetworkUtility(Globals.applicationContext);
        }
        return instance;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // The result is false when there is no connectivity service, no active network, or an
        // active network that is not yet connected.
        return info != null && info.isConnected();
    }
}
