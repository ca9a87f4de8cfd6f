package com.talsatix.helpers.call;

import com.talsatix.call.action.CallActionListener;

/**
 * Listener of a hold or unhold request: onActionStarted when the request is sent, then the
 * request's success or failure.
 */
public interface HoldCallListener extends CallActionListener {

    void onActionStarted();

    @Override
    default void onStarted() {
        onActionStarted();
    }
}
