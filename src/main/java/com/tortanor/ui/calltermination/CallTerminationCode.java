/*
 * Lists the termination codes a call can end with, each pairing a numeric value with an English
 * description. fromLong turns a number back into a constant by scanning every constant, and toLong
 * returns that number. toMessageResourceId gives a format pattern with one %s placeholder for the
 * other party's name. The values are not contiguous: 13, 14, 16 and 17 have no constant, so
 * fromLong returns the fallback for them.
 */
package com.tortanor.ui.calltermination;

import android.support.annotation.NonNull;

public enum CallTerminationCode {
    /**
     * Also the result fromLong gives for any number without a matching constant.
     */
    ctUnknownError(0 , "Unknown Error" ),

    //session termination reasons
    ctUserLostConnection(1 , "User lost connection"),
    ctCallInvalid(2 , "Call invalid"),
    ctCallEstablishError(3 , "Call establish error"),
    ctUserOffline(4 , "User offline"),
    ctRemoteHangup(5 , "Remote hangup"),
    ctSelfHangup(6 , "Self hangup"),
    ctRejectedCall(7 , "Rejected call"),
    ctUnansweredCall(8 , "Unanswered call"),
    ctNoFringoutCredit(9 , "No fringout credits"),
    ctUserInActiveCall(10 , "User is in active call"),
    ctNoRoom(11 , "No room"),
    ctOldClient(12 , "Old client"),
    ctUserBlocked(15 , "User blocked"),

    crrHangupAddToCall(18 , "Add to call"),
    ctDestinationNotIncluded(19 , "Country not included in subscription"),
    ctPremiumDestination(20 , "Premium destenation"),
    ctUnallowedSource(21 , "Unallowed source"),
    stUnallowedDestinationNumber(22 , "Destination not included"),
    ctUserPolicyViolation(23 , "User policy violation"),
    stServiceDeniedDueToBillingIssues(24 , "Service denied due to billing issues"),
    ctCallUserLocationBlocked(25 , "Location is blocked"),
    stCallUserNotRegisterInBillingSystem(26 , "User not registered in billing system"),
    stCallUserLocationUnknown(27 , "Location unknown"),
    ctUserLocationNotAllowed(28 , "User Location Not Allowed"),
    crrMaxConcurrentCalls(29 , "max concurent calls"),

    ctTerminationReasonError(30 , "Termination reason error"),
    ctDontShowError(31 , "Dont show error"),
    ctOtherUserOnACall(32 , "Other user on a call"),
    ctOtherUserHandleThisCall(33 , "Other user handle this call"),
    ctDestinationNotAllowed(34 , "Call to destination not allowed"),
    ctDestinationIsBusy(35 , "Destination is busy"),
    ctUnableToCallDestination(36 , "Unable to call destination"),
    ctCongestionTone(37 , "Play congestion tone"),
    ctUserNotExistsOnEXP(38 , "User not exists on EXP"),
    ctUserNotRegisteredToSPiDR(39 , "User not registered to SPiDR"),
    ctCallTimedout(40 , "Call timed out"),
    ctServiceTemporarilyUnavailable(41 , "Service is temporarily unavailable"),
    ctNoCredits(42 , "No credits"),
    ctBlockedNumber(43 , "Blocked Number"),
    ctUpgradeIsNeeded(44 , "Upgrade is needed"),

    ctForbiden(45, "Forbiden"),
    ctTransferCall(46, "Session Completed"),
    ;

    /**
     * Held as a long so fromLong can compare it directly with its argument. getDescription, toLong
     * and the constructor are the only code in this file that touches these two fields.
     */
    private long value;
    private String description;

    private CallTerminationCode(long value, String description) {
        this.value = value;
        this.description = description;
    }

    public final String getDescription() {
        return description;
    }

    @NonNull
    public static CallTerminationCode fromLong(long value) {
        // Start from the fallback, so a miss such as fromLong(13) or fromLong(-1) still returns a
        // non-null constant. fromLong(0) returns the same constant because 0 is its own value.
        CallTerminationCode resultCode = ctUnknownError;

        // Stops at the first match. No two constants share a value, so the declaration order never
        // changes the result.
        for (CallTerminationCode code : CallTerminationCode.values()) {
            if (code.toLong() == value) {
                resultCode = code;
                break;
            }

        }

        return resultCode;
    }

    /**
     * @return Termination reason
     */
    public final long toLong() {
        return value;
    }

    /**
     * Returns a literal format pattern, not a resource id. Every branch has exactly one %s, so a
     * caller must supply exactly one argument, such as a name, to String.format.
     */
    public final String toMessageResourceId() {
        switch (this) {
            case ctOldClient:
                return "%s cannot receive your invitation because their version of fring does not support group calls";
            case ctNoRoom:
                return "%s cannot be invited to this call because the maximum number of participants has been reached";
            case ctUserOffline:
                return "%s is not online at the moment, please try again later";
            case ctUserInActiveCall:
                return "Your friend " + "%s" + " is in a call. Please try again later.";
            case ctUnansweredCall:
                return "Your friend " + "%s" + " did not respond to your invitation. You can try calling him later.";
            case ctRejectedCall:
                return "%s has rejected your invitation.";

            default:
                // Every constant without its own case uses this generic pattern, including
                // ctUnknownError, ctSelfHangup and ctTransferCall.
                return "%s is unable to connect, please try again later.";
        }
    }

}
