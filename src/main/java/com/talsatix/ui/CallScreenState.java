/*
 * Maps a call object to the state the call screen shows. fromCall switches on call.c(): a null
 * call or value maps to INACTIVE, and the several hold variants all collapse to TALKING.
 * getTerminationState splits a terminated call into ERROR for the failed-setup reasons it lists,
 * or TERMINATED for any other reason.
 */
package com.talsatix.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.log.LogManager;
import com.tortanor.ui.calltermination.CallTerminationReasonHelper;

public enum CallScreenState {
    INACTIVE,
    DIALING,
    RINGING,
    ANSWERING,
    SESSION_PROGRESS,
    INCOMING,
    TALKING,
    PENDING_ADD_TO_CALL,
    BUSY,
    ERROR,
    TERMINATED;

    @NonNull
    public static CallScreenState fromCall(@Nullable com.ixroto.kandy.api.services.calls.KandyCall call) {
        if (call == null || call.c() == null) {
            return INACTIVE;
        } else {
            switch (call.c()) {
                case INITIAL:
                    return INACTIVE;
                case DIALING:
                    return DIALING;
                case RINGING:
                    // A RINGING value becomes INCOMING when call.m() is true, otherwise RINGING.
                    if (call.m()) {
                        return INCOMING;
                    } else {
                        return RINGING;
                    }
                case SESSION_PROGRESS:
                    return SESSION_PROGRESS;
                case ANSWERING:
                    return ANSWERING;
                case TALKING:
                case ON_HOLD:
                case ON_DOUBLE_HOLD:
                case REMOTELY_HELD:
                    return TALKING;
                case TERMINATED:
                    return getTerminationState(call);
                default:
                    // Any value not listed is logged and treated as TERMINATED rather than
                    // failing.
                    LogManager.logger.e("CallScreenState:fromCallState all state not supported " + call + "set " + TERMINATED + " state");
                    return TERMINATED;
            }
        }
    }

    @NonNull
    private static CallScreenState getTerminationState(@Nullable com.ixroto.kandy.api.services.calls.KandyCall call) {
        if (call == null) {
            LogManager.logger.e("CallScreenState:getTerminationState: mActiveCall: " + call);
            return ERROR;
        }

        // Without call.s() no termination reason can be derived, so the screen shows ERROR.
        if (call.s() == null) {
            LogManager.logger.e("CallScreenState:getTerminationState: mActiveCall: " + call);
            return ERROR;
        }

        // Busy, no answer, rejection, callee not registered and a needed provisioning upgrade show
        // ERROR; every other reason shows TERMINATED.
        switch (CallTerminationReasonHelper.getFullTerminationReason(call.s())) {
            case CalleeBusy:
            case CalleeNoAnswer:
            case CalleeRejectCall:
            case CalleeNotRegisteredToSpidr:
            case ProvisionUpgradeIsNeeded:
                return ERROR;
            default:
                return TERMINATED;
        }
    }
}
