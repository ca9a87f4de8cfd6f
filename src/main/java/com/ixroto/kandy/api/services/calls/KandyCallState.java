/*
 * Call states for onCallStateChanged; declaration order, and so ordinals, differ from CallState.
 */
package com.ixroto.kandy.api.services.calls;

public enum KandyCallState {
    INITIAL, RINGING, DIALING, SESSION_PROGRESS, ANSWERING, TALKING, ON_HOLD, ON_DOUBLE_HOLD, REMOTELY_HELD, TERMINATED
}
