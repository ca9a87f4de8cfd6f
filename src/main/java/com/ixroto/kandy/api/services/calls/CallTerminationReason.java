/*
 * Holds a termination status code and a reason text, both set only by the constructor and never
 * changed afterwards. The code can be read through three accessors (getStatusCode, getCode and the
 * interface method a) and the reason through two (getReason and b), so they can be used
 * interchangeably.
 */
package com.ixroto.kandy.api.services.calls;

/**
 * Call termination error status and reason.
 */
public final class CallTerminationReason implements TerminationReason {

    /**
     * Termination error status code.
     */
    private int statusCode;

    /**
     * Reason for termination
     */
    private String reason;

    public CallTerminationReason(final int statusCode, final String reason) {
        this.statusCode = statusCode;
        this.reason = reason;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "KandyCallTerminationReason [mStatusCode=" + statusCode + ", mReason=" + reason + "]";
    }

    public int getCode() {
        return statusCode;
    }

    @Override
    public int a() {
        return statusCode;
    }

    @Override
    public String b() {
        return reason;
    }
}
