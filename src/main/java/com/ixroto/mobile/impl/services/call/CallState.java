/*
 * Mutable holder of a call's state type together with the reason and numeric status code of its
 * latest change. Each setter changes one field alone, so changing the type keeps the old reason
 * and code. toString renders, for example, "ENDED (9906: Anonymous registration failed)".
 */
package com.ixroto.mobile.impl.services.call;

/**
 * State of a call with the reason and status code of the last change.
 */
public class CallState {

    public enum Type {
        INITIAL,
        DIALING,
        SESSION_PROGRESS,
        RINGING,
        ANSWERING,
        IN_CALL,
        JOINING,
        ON_HOLD,
        REMOTELY_HELD,
        ON_DOUBLE_HOLD,
        ENDED
    }

    private Type type;
    private String reason;
    private int statusCode;

    public CallState(Type type, String reason, int statusCode) {
        this.type = type;
        this.reason = reason;
        this.statusCode = statusCode;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return type + " (" + statusCode + ": " + reason + ")";
    }
}
