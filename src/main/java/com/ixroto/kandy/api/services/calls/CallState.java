package com.ixroto.kandy.api.services.calls;

/**
 * States run in lifecycle order from INITIAL to TERMINATED, followed by the hold states and
 * UNKNOWN.
 */
public enum CallState {
    INITIAL, // The initial state;
    DIALING, // No parties involved. Local system tries to connect the remote party.
    SESSION_PROGRESS, // No parties involved. Remote system starts ringing. Can be repeated.
    RINGING, // No parties involved.
    ANSWERING, // At least one party is involved. Waiting for an incoming call.
    TALKING, // Two parties are involved. Call is in progress.
    TERMINATED, // Two parties are involved. The call has been terminated

    /**
     * The hold states come after TERMINATED in declaration order.
     */
    ON_DOUBLE_HOLD, // Both holds
    REMOTELY_HELD, // Remotely held, two parties involved
    ON_HOLD,// Locally held, two parties involved

    UNKNOWN // Undefined states, call in unspecified state
}
