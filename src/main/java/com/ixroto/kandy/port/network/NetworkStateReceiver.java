/*
 * Turns platform connectivity broadcasts into calls on registered NetworkListener objects, and
 * skips events whose active network matches the one seen last. Below API 21 it reacts to the
 * system connectivity action. From API 21 the constructor registers a NetworkCallback that
 * re-broadcasts availability and loss as the custom action, and onReceive handles only that
 * action. Listeners are kept in a lazily created set, and the network callback is unregistered
 * once that set is empty. onReceive runs only if the receiver is registered with a filter for the
 * matching action, which Reachability.registerListener does.
 */
package com.ixroto.kandy.port.network;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.mobile.impl.utilities.Globals;

import java.util.HashSet;
import java.util.Set;

public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkStateReceiver";

    /**
     * The active network recorded at the previous accepted broadcast; it is null before the first
     * one, so the first accepted broadcast is always reported as a change.
     */
    NetworkInfo lastNetworkInfo;
    /**
     * Null until the first registerListener call, which is why onReceive and unregisterListener
     * check for null.
     */
    private Set<NetworkListener> listeners;

    public NetworkStateReceiver() {

        // The callback is registered from the constructor, so on API 21+ each new instance adds
        // one more callback with the connectivity manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerConnectivityActionAboveLollipop();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The returned instance is discarded; the call only makes sure the Reachability singleton
        // exists. The active network info read next may be null when no network is active.
        Reachability.getInstance();
        NetworkInfo activeNetwork = Reachability.getActiveNetworkInfo(context);

        KandyLog.logDebug(TAG, "onReceive: networkInfo: " + activeNetwork);

        // Only the action that matches the running API level is processed; for example, on API 23
        // a system CONNECTIVITY_ACTION falls to the else branch and is only logged.
        if (
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                        && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                        ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                && intent.getAction().equals("com.ixroto.kandy.CONNECTIVITY_ACTION_LOLLIPOP"))
                ) {

            NetworkInfo previosNetwork = lastNetworkInfo;
            // A change is reported whenever either info is null or the new info has no extra info,
            // so losing the network (null after Wi-Fi) and regaining it are both reported.
            boolean isNetworkChanged = !isSameNetwork(activeNetwork, previosNetwork);
            if (!isNetworkChanged) {
                KandyLog.logWarn(TAG, "onReceive:  ignore network change event cause we are in the same network");
            } else {
                // Events that arrive before any listener is registered notify no one, but
                // lastNetworkInfo is still updated below.
                if (listeners != null) {
                    KandyLog.logDebug(TAG, "onReceive:  network change event received, notify listeners. NetworkInfo:" + activeNetwork);
                    for (NetworkListener networkListener : listeners) {
                        networkListener.onNetworkChanged(activeNetwork);
                    }
                }

            }

            // Recorded for both reported and ignored events, so each comparison is against the
            // most recent accepted broadcast.
            lastNetworkInfo = activeNetwork;
        } else {
            KandyLog.logDebug(TAG, "A broad cast received for Network Status but it is not suitable for Connectivity Change process.\nBuild version number: " + Build.VERSION.SDK_INT + ", Intent action: " + intent.getAction());
        }
    }

    /**
     * A null network counts as disconnected, and a network that is still connecting counts as
     * connected.
     */
    public static boolean isConnected(NetworkInfo activeNetwork) {
        KandyLog.logDebug(TAG, "isConnected: activeNetwork: " + activeNetwork);
        return ((activeNetwork != null) && (activeNetwork.isConnectedOrConnecting()));
    }

    /**
     * Kept so that unregisterConnectivityActionAboveSDK21 can pass the same instance back; it
     * stays null when no connectivity manager was available.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    @TargetApi(21)
    private void registerConnectivityActionAboveLollipop() {

        ConnectivityManager connectivityManager = (ConnectivityManager) Globals.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();

        // Without a connectivity manager, a single broadcast flagged as no connectivity is sent
        // instead of registering a callback.
        if (connectivityManager == null) {
            Intent intent = new Intent("com.ixroto.kandy.CONNECTIVITY_ACTION_LOLLIPOP");
            intent.putExtra("noConnectivity", true);
            Globals.applicationContext.sendBroadcast(intent);
            KandyLog.logDebug(TAG, "registerConnectivityActionAboveSDK21 : connectivity manager is null");
        } else {
            // Both callbacks only emit the custom action with a noConnectivity extra; onReceive
            // does not read that extra and re-queries the active network instead.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Intent intent = new Intent("com.ixroto.kandy.CONNECTIVITY_ACTION_LOLLIPOP");
                    intent.putExtra("noConnectivity", false);
                    Globals.applicationContext.sendBroadcast(intent);
                    KandyLog.logDebug(TAG, "registerConnectivityActionAboveSDK21 : onAvailable");
                }

                @Override
                public void onLost(Network network) {
                    Intent intent = new Intent("com.ixroto.kandy.CONNECTIVITY_ACTION_LOLLIPOP");
                    intent.putExtra("noConnectivity", true);
                    Globals.applicationContext.sendBroadcast(intent);
                    KandyLog.logDebug(TAG, "registerConnectivityActionAboveSDK21 : onLost");
                }
            };

            KandyLog.logDebug(TAG, "registerConnectivityActionAboveLollipop : registering network callback: " + networkCallback);
            // The request is built from a builder with no criteria added.
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
        }
    }

    /**
     * A listener already in the set, judged by equals and hashCode, is logged and not added again.
     * A null argument throws from toString before the set is touched.
     */
    public final void registerListener(NetworkListener connectivityUpdate) {
        KandyLog.logDebug(TAG, "registerNetwortConnectivityChangesListener: "+connectivityUpdate.toString());
        if (listeners == null) {
            listeners = new HashSet<NetworkListener>();
        }

        if (!listeners.contains(connectivityUpdate)) {
            listeners.add(connectivityUpdate);
        } else {
            KandyLog.logWarn(TAG, "registerNetwortConnectivityChangesListener: listener already registered before");
        }
    }

    public final void unregisterListener(NetworkListener connectivityUpdate) {

        KandyLog.logDebug(TAG, "unregisterNetworkConnectivityChangesListener: "+connectivityUpdate.toString());

        // When no listener was ever registered, the set is null and removal is skipped.
        if (listeners != null) {
            listeners.remove(connectivityUpdate);
        }

        // The network callback on API 21+ is dropped only when the last listener is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (listeners == null || listeners.isEmpty())) {

            // The callback is unregistered only if both the connectivity manager and
            // networkCallback are non-null.
            unregisterConnectivityActionAboveSDK21();
        }
    }

    /**
     * Compares networks by their extra info string, ignoring case; for example, "HomeWifi" and
     * "homewifi" count as the same network. Returns false when either info is null or the new info
     * has no extra info, and equalsIgnoreCase also returns false when only the current extra info
     * is null.
     */
    private boolean isSameNetwork(NetworkInfo newNetworkInfo, NetworkInfo currentNetworkInfo) {
        boolean result = false;
        KandyLog.logDebug(TAG, "isSameNetwork: newNetworkInfo");
        if ((newNetworkInfo == null) || (currentNetworkInfo == null) || (newNetworkInfo.getExtraInfo() == null)) {
            result = false;
        } else {
            KandyLog.logDebug(TAG, "isSameNetwork: newNetworkInfo: " + newNetworkInfo + " currentNetworkInfo: " + currentNetworkInfo);
            result = newNetworkInfo.getExtraInfo().equalsIgnoreCase(currentNetworkInfo.getExtraInfo());
        }

        return result;
    }

    @TargetApi(21)
    private void unregisterConnectivityActionAboveSDK21() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Globals.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null && networkCallback != null) {
            KandyLog.logDebug(TAG, "unregisterConnectivityActionAboveLollipop : unregistering network callback: " + networkCallback);
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }

    }

}
