package com.ixroto.kandy.port.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.events.NetworkType;

import java.util.HashSet;
import java.util.Set;

/**
 * KandyReachability.java
 * <p/>
 * <p/>
 * Tracks network reachability and notifies listeners about connectivity changes
 */
public final class Reachability {
    private static final String TAG = "KandyReachability";
    private static Reachability instance;
    private NetworkStateReceiver receiver;
    private final Set<NetworkListener> listeners = new HashSet<NetworkListener>();

    /**
     * Synchronized lazy singleton; the constructor only logs.
     */
    public static synchronized Reachability getInstance() {
        if (instance == null) {
            instance = new Reachability();
        }
        return instance;
    }
    private Reachability() {
        KandyLog.logDebug(TAG, "initialize KandyReachability");

    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active.
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Checks whether the active network is connected. A disconnected network whose
     * detailed state is blocked is reported as connected.
     *
     * @return - get network reachability
     */
    public static boolean isNetworkConnected() {
        boolean isConnected = false;

        try {

            NetworkInfo networkInfo = getActiveNetworkInfo(Kandy.getContext());

            // No active network means not connected; an exception is logged and also yields false.
            if (networkInfo == null) {
                return false;
            }

            isConnected = networkInfo.isConnected();

            // The BLOCKED override applies only from API 14; below that a disconnected network
            // stays false.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    && (networkInfo.getState() == NetworkInfo.State.DISCONNECTED)
                    && (networkInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED)) {
                // Network access blocked somehow. Setting NetworkStatus is connected for further usage
                isConnected = true;
                KandyLog.logInfo(TAG, "Network access blocked somehow. Setting NetworkStatus is connected for further usage");
            }

        } catch (Exception ex) {
            KandyLog.logError(TAG, "Unexpected error", ex);
        }

        return isConnected;
    }

    /**
     * Get the type of the network
     *
     * @return - type of network
     */
    public static NetworkType getNetworkType() {
        NetworkType networkType = NetworkType.NONE;

        NetworkInfo info = getActiveNetworkInfo(Kandy.getContext());

        if (info == null) {
            networkType = NetworkType.NONE;
        } else if (info.isConnectedOrConnecting()) {
            // Only mobile and Wi-Fi map to a type; any other connected network type reports NONE.
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    networkType = NetworkType.MOBILE;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    networkType = NetworkType.WIFI;
                    break;
                default:
                    networkType = NetworkType.NONE;
            }
        } else {
            networkType = NetworkType.NONE;
        }
        return networkType;
    }

    /**
     * Subscribe for network reachability changes
     *
     * @param networkListener - a listener that will receive events
     */
    public final void registerListener(NetworkListener networkListener) {
        KandyLog.logDebug(TAG, "registerNetwortConnectivityChangesListener:  ");
        listeners.add(networkListener);

        // The first listener creates the receiver and registers it with the system; later
        // listeners join the same receiver.
        if (receiver == null) {
            receiver = new NetworkStateReceiver();
            receiver.registerListener(networkListener);

            IntentFilter intentFilter = new IntentFilter();
            // Must match the action accepted in NetworkStateReceiver.onReceive for the same API
            // level, or events are dropped there.
            intentFilter.addAction(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                    ? ConnectivityManager.CONNECTIVITY_ACTION
                    : "com.ixroto.kandy.CONNECTIVITY_ACTION_LOLLIPOP");
            Kandy.getContext().registerReceiver(receiver, intentFilter);

        } else {
            receiver.registerListener(networkListener);
        }
    }

    /**
     * Unsubscribe from network reachability changes
     *
     * @param networkListener - a listener that will unregister from events subscription
     */
    public final void unregisterListener(NetworkListener networkListener) {
        KandyLog.logDebug(TAG, "unregisterNetwortConnectivityChangesListener:  ");
        if (receiver != null) {
            // The receiver is torn down only when the last listener is removed.
            receiver.unregisterListener(networkListener);
            listeners.remove(networkListener);
            if (!listeners.isEmpty()) {
                return;
            }
            try {
                Kandy.getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                KandyLog.logWarn(TAG, "unregisterNetwortConnectivityChangesListener:  reciver was not registered");
            }
            receiver = null;
        }

    }

}
