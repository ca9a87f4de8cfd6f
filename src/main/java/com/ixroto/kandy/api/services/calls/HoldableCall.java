package com.ixroto.kandy.api.services.calls;

/**
 * ADMCall - for SIP audio/video call holding and unholding*/
public interface HoldableCall extends Call, IncomingKandyCall {

    /**
     * Stops call, no further operations available
     */
    void endCall(CallListener listener);

    /**
     * Enables or disables video
     *
     * @param listener - listener
     */
    void enableVideo(boolean enable, CallListener listener);

    /**
     * Hold call
     *
     * @param listener - listener
     */
    void hold(CallListener listener);

    /**
     * Unhold call
     *
     * @param listener - listener
     */
    void unhold(CallListener listener);

    // The app's incoming call (IncomingKandyCall): the implementations answer, ignore, reject and send ringing
    // feedback under these names.

    /** Answers, with or without video. */
    @Override
    default void a(boolean withVideo, CallOperationListener listener) {
        enableVideo(withVideo, Call.listener(listener));
    }

    /** Ignores. */
    @Override
    default void h(CallOperationListener listener) {
        hold(Call.listener(listener));
    }

    /** Rejects. */
    @Override
    default void i(CallOperationListener listener) {
        unhold(Call.listener(listener));
    }

    /** Sends ringing feedback. */
    @Override
    default void j(CallOperationListener listener) {
        endCall(Call.listener(listener));
    }
}
