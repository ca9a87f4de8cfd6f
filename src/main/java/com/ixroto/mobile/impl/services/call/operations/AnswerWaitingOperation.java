/*
 * Contract for an operation that accepts a remote answer SDP and reports through the given
 * handler.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.core.webrtc.WebRTCHandler;

public interface AnswerWaitingOperation {
    void setIncomingAnswer(String remoteAnswerSDP, WebRTCHandler webRTCHandler);
}
