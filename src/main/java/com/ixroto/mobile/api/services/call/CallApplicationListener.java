/*
 * Requests and callbacks come in pairs: each call request has a success method and a failure
 * method that carries a MobileError. Events the application did not ask for, such as an incoming
 * call or a change of status, additional info, media attributes or progress, each have a single
 * method. Every callback names the call it concerns, typed as CallInterface or as its incoming or
 * outgoing subtype.
 */
package com.ixroto.mobile.api.services.call;

import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.impl.services.call.CallState;
import com.ixroto.mobile.impl.services.call.MediaAttributes;

import java.util.Map;

/**
 * Receives call events and the results of call requests, on the main thread.
 */
public interface CallApplicationListener {
    /**
     * Delivers the call the other side started; the application answers it through acceptCall,
     * rejectCall or ignoreCall on the interface given.
     */
    void incomingCall(IncomingCallInterface callInterface);
    /**
     * The new state comes as a separate argument alongside the call it belongs to.
     */
    void callStatusChanged(CallInterface callInterface, CallState callState);
    /**
     * Extra call details arrive as a map of string names to string values.
     */
    void callAdditionalInfoChanged(CallInterface callInterface, Map<String, String> additionalInfo);
    void mediaAttributesChanged(CallInterface callInterface, MediaAttributes mediaAttributes);
    void notifyCallProgressChange(CallInterface callInterface);
    /**
     * Reports the result of establishCall or establishAudioCall on an OutgoingCallInterface.
     */
    void establishCallSucceeded(OutgoingCallInterface callInterface);
    void establishCallFailed(OutgoingCallInterface callInterface, MobileError error);
    /**
     * Reports the result of acceptCall, with or without custom SIP headers.
     */
    void acceptCallSucceed(IncomingCallInterface callInterface);
    void acceptCallFailed(IncomingCallInterface callInterface, MobileError error);
    void rejectCallSuccedded(IncomingCallInterface callInterface);
    void rejectCallFailed(IncomingCallInterface callInterface, MobileError error);
    void ignoreSucceed(IncomingCallInterface callInterface);
    void ignoreFailed(IncomingCallInterface callInterface, MobileError error);
    /**
     * Reports the result of sendRingingFeedback.
     */
    void ringingFeedbackSucceeded(IncomingCallInterface callInterface);
    void ringingFeedbackFailed(IncomingCallInterface callInterface, MobileError error);
    void endCallSucceeded(CallInterface callInterface);
    void endCallFailed(CallInterface callInterface, MobileError error);
    void muteCallSucceed(CallInterface callInterface);
    void muteCallFailed(CallInterface callInterface, MobileError error);
    void unMuteCallSucceed(CallInterface callInterface);
    void unMuteCallFailed(CallInterface callInterface, MobileError error);
    void holdCallSucceed(CallInterface callInterface);
    void holdCallFailed(CallInterface callInterface, MobileError error);
    void unHoldCallSucceed(CallInterface callInterface);
    void unHoldCallFailed(CallInterface callInterface, MobileError error);
    void videoStartSucceed(CallInterface callInterface);
    void videoStartFailed(CallInterface callInterface, MobileError error);
    void videoStopSucceed(CallInterface callInterface);
    void videoStopFailed(CallInterface callInterface, MobileError error);
    void transferCallSucceed(CallInterface callInterface);
    void transferCallFailed(CallInterface callInterface, MobileError error);
    void joinSucceeded(CallInterface callInterface);
    void joinFailed(CallInterface callInterface, MobileError error);
    void sendCustomParametersSuccess(CallInterface callInterface);
    void sendCustomParametersFail(CallInterface callInterface, MobileError error);
    /**
     * This overload reports an error that belongs to a particular call.
     */
    void errorReceived(CallInterface callInterface, MobileError error);
    /**
     * This overload reports an error that is not tied to any call.
     */
    void errorReceived(MobileError error);
}
