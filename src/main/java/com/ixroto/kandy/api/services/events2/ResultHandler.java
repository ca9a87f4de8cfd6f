/*
 * Callback for onEventReceived, given a success flag and an EventCounter.
 */
package com.ixroto.kandy.api.services.events2;

import com.ixroto.kandy.api.services.events.EventHandler;

public abstract class ResultHandler extends EventHandler {
    public abstract void onResult(boolean success, EventCounter eventCounter);
}
