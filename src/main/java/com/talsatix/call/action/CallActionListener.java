package com.talsatix.call.action;

import com.ixroto.kandy.api.services.calls.KandyCall;
import com.ixroto.kandy.api.services.calls.CallOperationListener;

/**
 * Adds onStarted, which the synchronizer calls each time it executes an action. The SDK's two
 * result callbacks reach the listener as onRequestSucceeded and onRequestFailed.
 */
public interface CallActionListener extends CallOperationListener {

    default void onStarted() {
    }

    void onRequestSucceeded(KandyCall call);

    void onRequestFailed(KandyCall call, int responseCode, String err);

    @Override
    default void a(KandyCall call) {
        onRequestSucceeded(call);
    }

    @Override
    default void a(KandyCall call, int responseCode, String err) {
        onRequestFailed(call, responseCode, err);
    }
}
