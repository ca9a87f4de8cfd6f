package com.ixroto.kandy.api.services.calls;

import com.ixroto.kandy.api.services.events.MediaState;
import com.ixroto.kandy.api.services.events.MissedCall;
import com.ixroto.kandy.api.services.events.VoiceMailStatus;

/**
 * Listener to listen for various events during call
 */
public interface CallEventListener extends GsmCallListener {

    /**
     * Notify the incoming call
     *
     * @param call
     */
    public void onIncomingCall(HoldableCall call);

    /**
     * Notify if you have any missed calls
     */
    public void onMissedCall(final MissedCall missedCall);

    /**
     * Notify if any call state changed
     *
     * @param currentState
     * @param call         (if call object is null, the state is not bounded with call object)
     */
    public void onCallStateChanged(CallState currentState, Call call);

    /**
     * Notify if any Media state is changed
     *
     * @param call
     * @param mediaState - will be one of the state from {@link MediaState}
     */
    public void onMediaStateChanged(Call call, MediaState mediaState);

    /**
     * Notify if any remote video state is changed
     *
     * @param call
     * @param localVideoOn
     * @param remoteVideoOn
     */
    public void onVideoStateChanged(Call call, boolean localVideoOn, boolean remoteVideoOn);

    /**
     * Notify waiting voicemail counter
     *
     * @param voiceMailStatusChangedEvent
     */
    public void onWaitingVoiceMailCall(VoiceMailStatus voiceMailStatusChangedEvent);
}
