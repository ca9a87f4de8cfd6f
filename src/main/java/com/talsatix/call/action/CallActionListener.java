package com.talsatix.call.action;

import com.ixroto.kandy.api.services.calls.b;
import com.ixroto.kandy.api.services.calls.h;

/**
 * Adds onStarted, which the synchronizer calls each time it executes an action. The SDK's two
 * result callbacks reach the listener as onRequestSucceeded and onRequestFailed.
 */
public interface CallActionListener extends h {

    default void onStarted() {
    }

    void onRequestSucceeded(b call);

    void onRequestFailed(b call, int responseCode, String err);

    @Override
    default void a(b call) {
        onRequestSucceeded(call);
    }

    @Override
    default void a(b call, int responseCode, String err) {
        onRequestFailed(call, responseCode, err);
    }
}
