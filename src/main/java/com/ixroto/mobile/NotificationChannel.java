package com.ixroto.mobile;

/**
 * A way of receiving gateway notifications.
 */
abstract class NotificationChannel {

    abstract void connect();

    abstract void disconnect();

    abstract boolean isConnected();
}
