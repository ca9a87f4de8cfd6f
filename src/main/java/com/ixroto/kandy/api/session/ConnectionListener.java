/*
 * Callback base for login results; onSuccess forwards to onConnectionResult, which subclasses must
 * implement.
 */
package com.ixroto.kandy.api.session;

import com.ixroto.kandy.api.services.events.EventHandler;

public abstract class ConnectionListener extends EventHandler {
    public ConnectionListener() {
    }

    public abstract void onConnectionResult();

    public void onSuccess() {
        onConnectionResult();
    }
}
