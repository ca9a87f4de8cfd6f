/*
 * Two media connection states: connected or disconnected.
 */
package com.ixroto.kandy.api.services.d;

public enum MediaConnectionState {
    MEDIA_CONNECTED, MEDIA_DISCONNECTED
}
