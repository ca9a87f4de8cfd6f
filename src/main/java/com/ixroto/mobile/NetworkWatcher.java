/*
 * Tracks network reachability and reports each change to one NetworkStatusListener. Below API 21
 * the system connectivity broadcast arrives through onReceive. From API 21 a NetworkCallback
 * builds intents with a custom action and passes them straight to handleConnectivityIntent. That
 * method decides the status on a ThreadManager thread and hands it to updateReachability, which
 * dispatches again and calls the listener only when the status differs from the stored
 * reachability. A static disconnect timestamp feeds getOfflineDuration, and dispose unregisters
 * the receiver and callback and stops further notifications.
 */
package com.ixroto.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.impl.utilities.Globals;
import com.ixroto.mobile.impl.utilities.NetworkUtility;
import com.ixroto.mobile.impl.utilities.concurency.ThreadManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * The NetworkWatcher class responsible for network status watch on the invoked platform an notify how long is device offline
 */
final class NetworkWatcher extends BroadcastReceiver
{
    /**
     * Last status handed to updateReachability; it starts as NotReachable, so a first NotReachable
     * result is not reported and a first Reachable one is.
     */
    private ReachabilityStatus reachability = ReachabilityStatus.NotReachable;

    /**
     * Static, so shared by every instance; 0 means no disconnect has been recorded, which
     * getOfflineDuration turns into an offline duration of 0.
     */
    private static long lastDisconnectTime = 0; //time of the last disconnect, in milliseconds

    /**
     * Cleared by dispose; updateReachability reads it once per change and skips notification when
     * it is null.
     */
    private NetworkStatusListener listener;

    /**
     * Set only on API 21 and above when a ConnectivityManager exists; dispose uses it to
     * unregister and then clears it.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Constructor - Keep a reference of the listener and register for further events
     *
     * @param listener Network status listener implementation
     */
    NetworkWatcher(NetworkStatusListener listener)
    {
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        // The receiver listens for the system action below API 21 and for the custom action from
        // API 21, matching the action handleConnectivityIntent accepts on each level.
        filter.addAction(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? (android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                : "com.ixroto.mobile.CONNECTIVITY_ACTION_LOLLIPOP");
        // Registered before the API 21 branch, so even the early return below leaves the receiver
        // registered, and dispose still has to unregister it.
        Globals.applicationContext.registerReceiver(this, filter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager)Globals.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // Without a manager no callback is registered; the synthetic intent still goes to
            // handleConnectivityIntent, which, if it too finds no manager, settles on
            // NotReachable, and that matches the initial value, so nothing is reported.
            if (connectivityManager == null) {
                Intent intent = new Intent("com.ixroto.mobile.CONNECTIVITY_ACTION_LOLLIPOP");
                intent.putExtra("mobilesdk.noConnectivity.Lollipop", false);
                handleConnectivityIntent(Globals.applicationContext, intent);
                LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                        "registerConnectivityActionAboveSDK21 received but connectivityManager is null");
                return;
            }
            // onAvailable passes the no-connectivity extra as false, and onLost passes it as true
            // only when no tracked network remains. Such an onLost reports NotReachable and records
            // the disconnect time, and the next onAvailable re-queries the active network.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                // Holds the networks currently reported available, so onLost can tell whether any
                // remain.
                private final Set<Network> networks = new HashSet<>();

                @Override
                public void onAvailable(Network network)
                {
                    // Added before the intent is handled; the false extra makes
                    // handleConnectivityIntent query the active network rather than assume a
                    // state.
                    networks.add(network);
                    Intent intent = new Intent("com.ixroto.mobile.CONNECTIVITY_ACTION_LOLLIPOP");
                    intent.putExtra("mobilesdk.noConnectivity.Lollipop", false);
                    handleConnectivityIntent(Globals.applicationContext, intent);
                    LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                            "registerConnectivityActionAboveSDK21-onAvailable.");
                }

                @Override
                public void onLost(Network network)
                {
                    // Removing a network that was never added leaves the set unchanged.
                    networks.remove(network);
                    Intent intent = new Intent("com.ixroto.mobile.CONNECTIVITY_ACTION_LOLLIPOP");
                    // With Wi-Fi and cellular both tracked, losing Wi-Fi leaves one entry and
                    // sends false; losing cellular next empties the set and sends true.
                    intent.putExtra("mobilesdk.noConnectivity.Lollipop", networks.isEmpty());
                    handleConnectivityIntent(Globals.applicationContext, intent);
                    LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                            "registerConnectivityActionAboveSDK21-onLost");
                }
            };
            // The request uses the builder's default criteria, and the callback stays registered
            // until dispose unregisters it.
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
        }
    }


    private void handleConnectivityIntent(final Context context, final Intent intent)
    {
        LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                String.format("Check network Status, Received network action : %s", intent.getAction()));
        // Work moves to a ThreadManager thread, so callers return at once and the status decision
        // happens later.
        ThreadManager.getInstance().dispatch(new Runnable() {
            public void run()
            {
                LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                        String.format("Received network action : %s", intent.getAction()));
                boolean result = false;
                // result is true only when the intent's action is the one expected on this API
                // level; a mismatched action reaches the final else and is only logged.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && intent.getAction().equals("com.ixroto.mobile.CONNECTIVITY_ACTION_LOLLIPOP"))) {
                    result = true;
                }

                // Either the system no-connectivity extra or the custom one set to true marks the
                // network as gone, without querying the manager.
                if ((result && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
                        || (result && intent
                        .getBooleanExtra("mobilesdk.noConnectivity.Lollipop", false))) {
                    LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                            "No network available (EXTRA_NO_CONNECTIVITY)");
                    updateReachability(ReachabilityStatus.NotReachable);
                    // Only this line writes the timestamp, and it is not cleared when the network
                    // returns, so it holds the most recent disconnect.
                    lastDisconnectTime = System.currentTimeMillis();
                }
                else {
                    LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                            "Internet connection is established or changed");
                    // Stays NotReachable when the manager or the active network info is missing.
                    ReachabilityStatus status = ReachabilityStatus.NotReachable;
                    if (result) {
                        ConnectivityManager connectivityManager = (ConnectivityManager)context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (connectivityManager != null) {
                            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                            if (networkInfo != null) {
                                LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                                        "NetworkInfo params: ActiveNetworkInfo:" + networkInfo + ", isConnected:"
                                                + networkInfo.isConnected() + ", isConnectedOrConnecting:"
                                                + networkInfo.isConnectedOrConnecting());
                                // Connecting counts as reachable, so a network still coming up is
                                // reported as available.
                                status = networkInfo.isConnectedOrConnecting() ? ReachabilityStatus.Reachable : ReachabilityStatus.NotReachable;

                                // A disconnected network whose access is blocked is treated as reachable
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && networkInfo.getState() == NetworkInfo.State.DISCONNECTED
                                        && networkInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED) {
                                    status = ReachabilityStatus.Reachable;
                                    LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                                            "Network access blocked somehow. Setting NetworkStatus to Reachable for further usage");
                                }
                                else
                                    LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                                            "Build version code:" + Build.VERSION.SDK_INT + ", Active network info:"
                                                    + networkInfo.getState() + ", Detailed info:"
                                                    + networkInfo.getDetailedState());
                            }
                            else
                                LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                                        "NetworkInfo is null, setting network status to NotReachable");
                        }
                        else
                            LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                                    "ConnectivityManager is null, setting network status to NotReachable");
                        // Called whenever result is true, including the NotReachable fallbacks;
                        // unchanged results are filtered later in updateReachability.
                        updateReachability(status);
                    }
                    else
                        LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                                "A broad cast received for Network Status but it is not suitable for Connectivity Change process.\n"
                                        + "Build version number: " + Build.VERSION.SDK_INT + ", Intent action: "
                                        + intent.getAction());
                }
            }

        });
    }

    /**
     * Handler Network Connection change by BroadCast action
     */
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // onReceive runs on the app's main thread; dispatching here and again inside
        // handleConnectivityIntent means the decision runs two dispatches later.
        LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                String.format("Broadcast Received : %s", intent.getAction()));
        ThreadManager.getInstance().dispatch(new Runnable() {
            @Override
            public void run()
            {
                handleConnectivityIntent(context, intent);
            }
        });
    }

    /**
     * Get IP address from first non-localhost interface
     *
     * @return address or "127.0.0.1" if none is found
     */
    static String getLocalIpAddress()
    {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        String ip = inetAddress.getHostAddress();
                        if (ip != null && !ip.equals("0.0.0.0"))
                            return ip;
                    }
                }
            }
        }
        catch (SocketException e) {
            // A SocketException ends the search and falls through to the loopback default.
            e.printStackTrace();
        }

        // Also returned when no interface has a qualifying address, for example when only loopback
        // is up.
        return "127.0.0.1";
    }

    /**
     * Calculate how long is device offline
     *
     * @return offline duration or 0
     */
    static long getOfflineDuration()
    {
        // Returns 0 while NetworkUtility reports a network. Otherwise it returns milliseconds
        // since the last disconnect, for example 5000 when queried 5 s after going offline, or 0
        // when no disconnect was recorded.
        if (NetworkUtility.getInstance() != null && NetworkUtility.getInstance().isNetworkAvailable()) {
            return 0L;
        }
        else {
            return lastDisconnectTime == 0 ? 0L : System.currentTimeMillis() - lastDisconnectTime;
        }
    }

    /**
     * Drops the listener and unregisters this receiver
     */
    final void dispose()
    {
        // Cleared first, so runnables already queued by updateReachability find no listener and
        // stop.
        listener = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && networkCallback != null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager)Globals.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // Skipped when no manager is available now, but the callback field is cleared
                // either way.
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            networkCallback = null;
        }
        try {
            // Throws IllegalArgumentException if the receiver is not registered, for example on a
            // second dispose; that case is only logged.
            Globals.applicationContext.unregisterReceiver(this);
        }
        catch (IllegalArgumentException ex) {
            LogManager.log(Constants.LogLevel.ERROR,"NotificationEngine.NetworkWatcher","NetworkWatcher receiver is not registered ");
        }
    }

    /**
     * Reads the active network synchronously with the same rules as handleConnectivityIntent but
     * without the no-connectivity extras, and returns at once; if the status changed, the listener
     * is told later on a ThreadManager thread.
     */
    final ReachabilityStatus getCurrentReachabilityStatus()
    {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)Globals.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        ReachabilityStatus status = ReachabilityStatus.NotReachable;
        LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                "getCurrentReachabilityStatus called");
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                        "NetworkInfo params: ActiveNetworkInfo:" + networkInfo + ", isConnected:"
                                + networkInfo.isConnected() + ", isConnectedOrConnecting:"
                                + networkInfo.isConnectedOrConnecting());
                // Same connected-or-connecting rule and blocked-network exception as the broadcast
                // path, so both paths agree on a given network state.
                status = networkInfo.isConnectedOrConnecting() ? ReachabilityStatus.Reachable : ReachabilityStatus.NotReachable;

                // A disconnected network whose access is blocked is treated as reachable
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && networkInfo.getState() == NetworkInfo.State.DISCONNECTED
                        && networkInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED) {
                    LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                            "Network access blocked somehow. Setting NetworkStatus to Reachable for further usage");
                    status = ReachabilityStatus.Reachable;
                }
                else
                    LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                            "Build version code:" + Build.VERSION.SDK_INT + ", Active network info:"
                                    + networkInfo.getState() + ", Detailed info:"
                                    + networkInfo.getDetailedState());
            }
            else
                LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                        "NetworkInfo is null, setting network status to NotReachable");
        }
        else
            LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.NetworkWatcher",
                    "ConnectivityManager is null, setting network status to NotReachable");
        updateReachability(status);
        return status;
    }


    /**
     * Update the network status and notify engine if the basic status has changed.
     *
     * @param status Reported network status (reachable, not-reachable)
     */
    private void updateReachability(final ReachabilityStatus status)
    {
        ThreadManager.getInstance().dispatch(new Runnable() {
            @Override
            public void run()
            {
                // The comparison and the update run inside the dispatched task, so reachability
                // only changes there; the stored value is updated even when no listener is left to
                // notify.
                if (status == reachability) {
                    LogManager.log(Constants.LogLevel.INFO, "NotificationEngine.NetworkWatcher",
                            "Current network is not changed, Not informing engine. Info: " + status);
                }
                else {
                    LogManager.log(Constants.LogLevel.INFO, "NotificationEngine.NetworkWatcher",
                            "Current network info: " + status);
                    reachability = status;
                    // Copied to a local so the null check and the call use the same reference even
                    // if dispose clears the field in between.
                    final NetworkStatusListener currentListener = listener;
                    if (currentListener == null) {
                        LogManager.log(Constants.LogLevel.INFO, "NotificationEngine.NetworkWatcher", "Watcher already disposed");
                        return;
                    }
                    // The listener is called on the ThreadManager thread, not on the thread that
                    // reported the change.
                    currentListener.networkStatusChanged(status);
                }
            }
        });
    }
}
