/*
 * Lists four connection states, including the transitional connecting and disconnecting.
 */
package com.ixroto.kandy.api.session;

public enum ConnectionStatus {
    DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING
}
