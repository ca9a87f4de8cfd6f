package com.ixroto.kandy.settings2;

import com.ixroto.kandy.api.services.events.EventHandler;

/**
 * Event handler for plain-text service messages; subclasses implement onServiceMessage.
 */
public abstract class ServiceListener extends EventHandler {

    /**
     * Called when a service message is received
     *
     * @param message the received message
     */
    public abstract void onServiceMessage(String message);
}
