/*
 * Reports whether the device has a connected active network, asking the connectivity service anew
 * on every call.
 */
package com.talsatix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's current data connection.
 */
public final class NetworkState {
    private final Context context;

    public NetworkState(Context context) {
        this.context = context;
    }

    public final boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network yields false instead of an
        // exception.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
