package com.ixroto.kandy.port.network;

import android.net.NetworkInfo;

/**
 * The {@code interface} used for receiving network events
 */
public interface NetworkListener {

    /**
     * Called when the active network has changed
     *
     * @param networkInfo information about network
     */
    void onNetworkChanged(final NetworkInfo networkInfo);
}
