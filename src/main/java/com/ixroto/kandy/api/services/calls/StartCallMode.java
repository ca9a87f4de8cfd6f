package com.ixroto.kandy.api.services.calls;

/**
 * Modes for starting calls. Set of media feed on/off combined for device(incoming/outgoing)
 *
 * @see CallService#startCall(UserUri, StartCallMode)
 */
public enum StartCallMode {
    /**
     * Start call without remote video feed
     */
    START_CALL_WITHOUT_VIDEO,
    /**
     * Start call with remote video feed.
     */
    START_CALL_WITH_VIDEO,
    /**
     * Start audio only call.
     */
    AUDIO_ONLY_CALL
}
