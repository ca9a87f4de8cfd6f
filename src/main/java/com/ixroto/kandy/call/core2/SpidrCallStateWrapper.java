package com.ixroto.kandy.call.core2;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.CallState;

/**
 * <p>
 * Final class is helpful for parsing Spidr SDK call states (CallState.Type) to the API call states (CallState).
 * </p>
 */
public final class SpidrCallStateWrapper {

    /**
     * Parses the call state which is received from the Spidr SDK to the call state defined in the API.
     * Logs an error for an unknown state.
     *
     * @param state State which was received from the call.
     * @return the API call state
     */
    public static final CallState toApiCallState(final com.ixroto.mobile.impl.services.call.CallState.Type state) {

        final String className = SpidrCallStateWrapper.class.getSimpleName();

        // A null state throws NullPointerException from the enum switch.
        switch (state) {
            case RINGING:
                return CallState.RINGING;
            case DIALING:
                return CallState.DIALING;
            case ANSWERING:
                return CallState.ANSWERING;
            case SESSION_PROGRESS:
                return CallState.SESSION_PROGRESS;
            // JOINING is reported as TALKING, the same as IN_CALL.
            case IN_CALL:
            case JOINING:
                return CallState.TALKING;
            case ON_HOLD:
                return CallState.ON_HOLD;
            case REMOTELY_HELD:
                return CallState.REMOTELY_HELD;
            case ON_DOUBLE_HOLD:
                return CallState.ON_DOUBLE_HOLD;
            case ENDED:
                return CallState.TERMINATED;
            case INITIAL:
                return CallState.INITIAL;
            // Types without a case here are logged and map to UNKNOWN instead of throwing. New
            // Spidr states therefore need a case added to be reported.
            default: {
                KandyLog.logError(className, "getState: default: UNKNOWN spidr state: " + state);
                return CallState.UNKNOWN;
            }
        }
    }

}
