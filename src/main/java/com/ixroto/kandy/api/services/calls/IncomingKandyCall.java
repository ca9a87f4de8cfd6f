/*
 * KandyCall subtype adding four operations, each taking a CallOperationListener; one of them also
 * takes a boolean video flag.
 */
package com.ixroto.kandy.api.services.calls;

public interface IncomingKandyCall extends com.ixroto.kandy.api.services.calls.KandyCall {
    void a(boolean withVideo, com.ixroto.kandy.api.services.calls.CallOperationListener listener);
    void h(com.ixroto.kandy.api.services.calls.CallOperationListener listener);
    void i(com.ixroto.kandy.api.services.calls.CallOperationListener listener);
    void j(com.ixroto.kandy.api.services.calls.CallOperationListener listener);
}
