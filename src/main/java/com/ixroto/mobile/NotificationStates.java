package com.ixroto.mobile;

/**
 * State of the notification connection as the application sees it.
 */
public enum NotificationStates {
    CONNECTED,
    DISCONNECTED
}
