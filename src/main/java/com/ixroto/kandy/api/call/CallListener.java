/*
 * Callback base for header enhancement provision results, delivered as a CallInfo through
 * onResult.
 */
package com.ixroto.kandy.api.call;

import com.ixroto.kandy.api.services.events.EventHandler;

public abstract class CallListener extends EventHandler {
    public CallListener() {
    }

    public abstract void onResult(CallInfo callInfo);
}
