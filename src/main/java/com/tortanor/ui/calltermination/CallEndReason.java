package com.tortanor.ui.calltermination;

import android.support.annotation.NonNull;

/**
 * Call hangup reasons
 */
public enum CallEndReason {
    //Default
    Unknown(0),
    //Self Hang up
    SelfHangup(1),
    //Remote
    RemoteHangup(2),
    // Network Error
    NetworkError(3),
    //GSM
    OngoingGSMCall(4),
    IncomingGSMCall(5),
    //Initialization
    PreDialFailed(6),
    UIInitFailed(7),
    DialFailed(8),
    AnswerFailed(9),
    //Special
    UncaughtException(10),
    NotConnected(11),
    IncomingCallUnknownHost(12),
    ApplicationExit(13),
    DeviceOverloaded(14),
    CameraError(15),
    //Callee cases
    CalleeBusy(16),                         ///< Callee is busy (603 Decline or 486 Busy)
    CalleeNoAnswer(17),                     ///< Callee did not answer (408 Timeout)
    CalleeRejectCall(18),                   ///< Callee declined call (403 Forbidden)
    CalleeNotRegisteredToSpidr(19),         ///< Callee is not registered to SPIDR (480 Temporary Not Available)
    ActiveCallDisconnected(20),
    ProvisionUpgradeIsNeeded(21),

    ;

    private int mValue;

    private CallEndReason(int value) {
        mValue = value;
    }

    /**
     * Returns the reason whose toByte equals value, or Unknown when none matches.
     */
    @NonNull
    public static CallEndReason fromByte(byte value) {
        CallEndReason resultCode = Unknown;

        for (CallEndReason code : CallEndReason.values()) {
            if (code.toByte() == value) {
                resultCode = code;
                break;
            }
        }

        return resultCode;
    }

    /**
     * @return Termination reason
     */
    public final int toByte() {
        // Keeps only the low 8 bits. All values here are 0 to 21, so they pass through unchanged
        // and round-trip through fromByte.
        return (byte) (mValue & 0xff);
    }

    /**
     * Despite the name, this returns message text. Only three reasons have text; every other
     * reason yields an empty string.
     */
    public static String getMessageResourceId(@NonNull CallEndReason reason) {
        switch (reason) {
            case NetworkError: return "We apologize, your call disconnected due to network issues.";
            case DeviceOverloaded: return "Device is overloaded, the call will be disconnected.";
            case CameraError: return "Ooopps, there was an error while establishing your call.";
            default:
                return "";
        }
    }
}
