/*
 * Contract that a call core offers for working with calls. Through it, callers register call event
 * listeners and build calls from a caller with a callee, a number or a start mode. They can also
 * find a call by session id, forward calls and push call-state updates. BaseCallService supplies
 * the listener and lookup methods and leaves the rest abstract.
 */
package com.ixroto.kandy.call.core.spi;

import com.ixroto.kandy.api.services.calls.Call;
import com.ixroto.kandy.api.services.calls.CallEventListener;
import com.ixroto.kandy.api.services.calls.CallListener;
import com.ixroto.kandy.api.services.calls.IncomingCall;
import com.ixroto.kandy.api.services.calls.PrivacyMode;
import com.ixroto.kandy.api.services.calls.StartCallMode;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.calls.VideoSettings;
import com.ixroto.kandy.api.services.events.IncomingCallMessage;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.call.core.forward.CallForwardResponseHandler;

public interface CallService {
    void addListener(CallEventListener listener);

    void forwardCall(UserUri destination, String callId, String sessionId, CallListener listener);

    IncomingCall createCall(UserUri caller, UserUri callee);

    IncomingCall createCallByUri(UserUri caller, String number, PrivacyMode mode);

    IncomingCall createCallWithOptions(UserUri caller, UserUri callee, StartCallMode mode);

    Call getCallBySessionId(String sessionId);

    VideoSettings getCallConfig();

    boolean isActive();

    void removeListener(CallEventListener listener);

    /**
     * Takes a CallForwardResponseHandler, whose onForwardResult receives a use-SDP flag and the
     * SDP; forwardCall takes a CallListener instead.
     */
    void startCallForward(String callId, String destination, CallForwardResponseHandler handler);

    void updateCallState(IncomingCallMessage call, VoidCallback callback);
}
