/*
 * Immutable holder of the caller's display number and name and the callee's display number,
 * exactly as passed in. There is no null check, so absent fields stay null, unlike the actions
 * value in CallDispositionParams.
 */
package com.ixroto.mobile.impl.services.call.models;

/**
 * Caller and callee details of a call notification (its callNotificationParams section).
 */
public class CallNotificationParams {

    private final String callerDisplayNumber;
    private final String callerName;
    private final String calleeDisplayNumber;

    public CallNotificationParams(String callerDisplayNumber, String callerName, String calleeDisplayNumber) {
        this.callerDisplayNumber = callerDisplayNumber;
        this.callerName = callerName;
        this.calleeDisplayNumber = calleeDisplayNumber;
    }

    public String getCallerDisplayNumber() {
        return callerDisplayNumber;
    }

    public String getCallerName() {
        return callerName;
    }

    public String getCalleeDisplayNumber() {
        return calleeDisplayNumber;
    }
}
