/*
 * Listener that takes either the provision info on success or a response code and error.
 */
package com.ixroto.kandy.api.services.events;

public interface ProvisionInfoListener {
    void a(com.ixroto.kandy.api.services.events.ProvisionInfo userProvisionInfo);
    void a(int responseCode, String err);
}
