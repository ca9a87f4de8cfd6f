/*
 * Adds a callback for transfer progress events to the status callbacks.
 */
package com.talsatix;

public abstract interface ServiceListener extends StatusListener {
    void onServiceEvent(com.ixroto.kandy.api.services.c.TransferProgress msgInfo);
}
