/*
 * Callback base for validation results; onResult forwards the MessageInfo to onSuccess, so
 * subclasses implement only onSuccess.
 */
package com.ixroto.kandy.api.call;

import com.ixroto.kandy.api.services.events.EventHandler;

public abstract class CallStateListener extends EventHandler {
    public CallStateListener() {
    }

    public abstract void onSuccess(MessageInfo messageInfo);

    public void onResult(MessageInfo messageInfo) {
        onSuccess(messageInfo);
    }
}
