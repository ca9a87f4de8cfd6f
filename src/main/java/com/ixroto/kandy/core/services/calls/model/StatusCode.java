package com.ixroto.kandy.core.services.calls.model;

/**
 * SIP status codes a call records for its last signalling step.
 */
public final class StatusCode {

    /** 180 Ringing: an incoming call has told the caller that it rings. */
    public static final int RINGING_SENT = 180;

    private StatusCode() {
    }
}
