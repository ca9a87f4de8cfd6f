/*
 * Receives GSM call events with the remote number; GsmCallWatcher passes the call as null when it
 * is not a KandyCall.
 */
package com.ixroto.kandy.api.services.calls;

public interface GsmCallWatcherListener {
    void onGSMCallIncoming(com.ixroto.kandy.api.services.calls.KandyCall call, String remoteNumber);
    void onGSMCallConnected(com.ixroto.kandy.api.services.calls.KandyCall call, String remoteNumber);
    void onGSMCallDisconnected(com.ixroto.kandy.api.services.calls.KandyCall call, String remoteNumber);
}
