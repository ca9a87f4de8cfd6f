/*
 * Receives the outcome of each scheduled reconnect: an attempt or an abort.
 */
package com.ixroto.kandy.communication.websocket;

public interface ReconnectCallback {

    void onReconnectAttempt();

    void onReconnectAborted();
}
