package com.ixroto.kandy.api.services.calls;

/**
 * ADMCall - for SIP audio/video call holding and unholding*/
public interface HoldableCall extends Call2 {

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
}
