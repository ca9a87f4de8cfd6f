/*
 * Callback interface through which call events reach the listener: incoming and missed calls,
 * changes of call, video and media state, GSM call events and voice mail status. Every callback
 * except the last two carries a call; those two carry an info object.
 */
package com.ixroto.kandy.api.services.calls;

public interface CallServiceListener {
    void onIncomingCall(com.ixroto.kandy.api.services.calls.IncomingKandyCall call);
    /**
     * The state arrives as a KandyCallState value, passed first and ahead of the call it belongs
     * to.
     */
    void onCallStateChanged(com.ixroto.kandy.api.services.calls.KandyCallState state, com.ixroto.kandy.api.services.calls.KandyCall call);
    void onVideoStateChanged(com.ixroto.kandy.api.services.calls.KandyCall call, boolean isReceivingVideo, boolean isSendingVideo);
    /**
     * The three GSM callbacks share one shape: the call plus a phone number string.
     */
    void onGSMCallIncoming(com.ixroto.kandy.api.services.calls.KandyCall call, String phoneNumber);
    void onGSMCallConnected(com.ixroto.kandy.api.services.calls.KandyCall call, String phoneNumber);
    void onGSMCallDisconnected(com.ixroto.kandy.api.services.calls.KandyCall call, String phoneNumber);
    void onMediaStateChanged(com.ixroto.kandy.api.services.calls.KandyCall call, com.ixroto.kandy.api.services.d.MediaConnectionState state);
    void onMissedCall(com.ixroto.kandy.api.services.d.MissedCallInfo missedCall);
    void onWaitingVoiceMailCall(com.ixroto.kandy.api.services.d.VoiceMailStatusInfo voiceMailStatus);
}
