/*
 * Wraps a call object and a multiparty flag, and exposes call details as strings for use as
 * analytics partner parameters.
 */
package com.talsatix.callanalytics;

public final class CallSnapshot {
    private com.ixroto.kandy.api.services.calls.KandyCall call;
    private boolean multiparty;

    public CallSnapshot(com.ixroto.kandy.api.services.calls.KandyCall call, boolean multiparty) {
        this.call = call;
        this.multiparty = multiparty;
    }

    public final String getDestination() {
        return call.e().b();
    }

    public final String getDuration() {
        // Returns an empty string when no call is held; otherwise returns the call's i() value as
        // decimal text.
        return call != null ? String.valueOf(call.i()) : "";
    }

    public final String isVideo() {
        return String.valueOf(call.q());
    }

    public final String isIncoming() {
        return String.valueOf(call.m());
    }

    public final String isMultiparty() {
        return String.valueOf(multiparty);
    }

    public final String isOffnet() {
        // Offnet is "false" for a VOIP call and "true" for every other call type.
        return String.valueOf(call.d() != com.ixroto.kandy.call.core.spi.CallType.VOIP);
    }
}
