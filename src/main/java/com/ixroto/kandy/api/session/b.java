/*
 * Adds callbacks to the connection status listener that default to no-ops, so implementers
 * override just those they need.
 */
package com.ixroto.kandy.api.session;

public interface b extends com.ixroto.kandy.api.a.ConnectionStatusListener {
    default void a(java.util.ArrayList<com.ixroto.kandy.api.services.c.f> notifications) {
    }

    default void g() {
    }

    default void a(int code, String error, boolean remoteClose) {
    }

    default void a(Exception e) {
    }
}
