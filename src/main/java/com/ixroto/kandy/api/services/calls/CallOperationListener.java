/*
 * Call.listener feeds it: onCallUpdated reaches the one-argument method, and onCallFailed reaches
 * the one with a code and message.
 */
package com.ixroto.kandy.api.services.calls;

public interface CallOperationListener {
    void a(com.ixroto.kandy.api.services.calls.KandyCall call);
    void a(com.ixroto.kandy.api.services.calls.KandyCall call, int responseCode, String err);
}
