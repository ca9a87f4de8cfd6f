/*
 * KandyCall subtype adding one operation that takes a CallOperationListener.
 */
package com.ixroto.kandy.api.services.calls;

public interface OutgoingKandyCall extends com.ixroto.kandy.api.services.calls.KandyCall {
    void k(com.ixroto.kandy.api.services.calls.CallOperationListener listener);
}
