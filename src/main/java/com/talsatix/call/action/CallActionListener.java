package com.talsatix.call.action;

import com.ixroto.kandy.api.services.calls.h;

/**
 * Adds onStarted, which the synchronizer calls each time it executes an action.
 */
public interface CallActionListener extends h {

    void onStarted();
}
