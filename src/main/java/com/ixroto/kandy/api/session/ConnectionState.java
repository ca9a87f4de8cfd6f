/*
 * Two connection states; SessionManager.a() maps them onto ConnectionStatus.
 */
package com.ixroto.kandy.api.session;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTED;

    private ConnectionState() {
    }
}
