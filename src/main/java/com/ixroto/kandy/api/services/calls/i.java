package com.ixroto.kandy.api.services.calls;

public interface i {
    void onIncomingCall(com.ixroto.kandy.api.services.calls.d call);
    void onCallStateChanged(com.ixroto.kandy.api.services.calls.k state, com.ixroto.kandy.api.services.calls.b call);
    void onVideoStateChanged(com.ixroto.kandy.api.services.calls.b call, boolean isReceivingVideo, boolean isSendingVideo);
    void onGSMCallIncoming(com.ixroto.kandy.api.services.calls.b call, String phoneNumber);
    void onGSMCallConnected(com.ixroto.kandy.api.services.calls.b call, String phoneNumber);
    void onGSMCallDisconnected(com.ixroto.kandy.api.services.calls.b call, String phoneNumber);
    void onMediaStateChanged(com.ixroto.kandy.api.services.calls.b call, com.ixroto.kandy.api.services.d.q state);
    void onMissedCall(com.ixroto.kandy.api.services.d.r missedCall);
    void onWaitingVoiceMailCall(com.ixroto.kandy.api.services.d.ac voiceMailStatus);
}
