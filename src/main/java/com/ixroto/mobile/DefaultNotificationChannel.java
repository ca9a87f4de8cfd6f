package com.ixroto.mobile;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;

/**
 * Channel used when notifications do not come over the websocket. It opens no connection of its
 * own: the events then come as push messages (see PushService), so it only keeps the requested
 * state.
 */
final class DefaultNotificationChannel extends NotificationChannel {

    private static final String TAG = "NotificationEngine.Default";

    private boolean connected = false;

    @Override
    final void connect() {
        LogManager.log(Constants.LogLevel.INFO, TAG, "No websocket in use; notifications arrive by push");
        connected = true;
    }

    @Override
    final void disconnect() {
        connected = false;
    }

    @Override
    final boolean isConnected() {
        return connected;
    }
}
