package com.talsatix.comm;

import android.net.NetworkInfo;

import java.util.Observable;

/**
 * Provides an abstract way of monitoring the network state.
 */
public abstract class NetworkMonitor extends Observable {

    /**
     * Public constructor.
     */
    public NetworkMonitor() {
        // Observers are told only if a subclass calls setChanged before notifyObservers;
        // BrokerConnectionTest re-tests on every such notification, whatever the data.
        super();
    }

    /**
     * Register the monitor to network changes.
     */
    public abstract void register();

    /**
     * Unregister the monitor to network changes.
     */
    public abstract void unregister();

    /**
     * @return true if the network is available.
     */
    public abstract boolean isAvailable();

    /**
     * @return the network type @see ConnectivityManager
     */
    public abstract byte getNetworkType();

    public abstract NetworkInfo getNetworkInfo();

}
