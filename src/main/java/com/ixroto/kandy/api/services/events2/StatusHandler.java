/*
 * Callback for onMessageStatus that receives only a success flag.
 */
package com.ixroto.kandy.api.services.events2;

import com.ixroto.kandy.api.services.events.EventHandler;

public abstract class StatusHandler extends EventHandler {
    public abstract void onStatus(boolean success);
}
