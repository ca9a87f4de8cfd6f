/*
 * Adds the timing and party data that a connected call must expose to the reporting wrapper around
 * a passive call. These values live in this class and are set by the caller, not read from the
 * delegate. Until they are set, the time getters return 0 and the address getters return null.
 */
package com.ixroto.kandy.call.core.base;

import com.ixroto.kandy.api.services.calls.ConnectedCall;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.chat.service.SpidrPassiveCall;

import java.util.Date;

public class ExtendedReportingCall extends ReportingCall implements ConnectedCall {

    private static final String TAG = "f";

    private UserUri localParty;

    private UserUri remoteParty;

    private long endTimeMillis;

    private long startTimeMillis;

    public ExtendedReportingCall(SpidrPassiveCall c) {
        super(c);
    }

    @Override
    public final long getConnectedTime() {
        return startTimeMillis;
    }

    @Override
    public final long getEndedTime() {
        return endTimeMillis;
    }

    @Override
    public final UserUri getPeerAddress() {
        return remoteParty;
    }

    @Override
    public final UserUri getOwnAddress() {
        return localParty;
    }

    public final void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    public final void setRemoteParty(UserUri peerAddress) {
        remoteParty = peerAddress;
    }

    /**
     * Writes the date into the delegate rather than into this class. The delegate must still be a
     * SpidrPassiveCall: once setCall has swapped in a SpidrCall, this cast throws
     * ClassCastException.
     */
    public final void setDate(Date startTime) {
        ((SpidrPassiveCall) call).setStartTime(startTime);
    }

    public final void setEndTimeMillis(long endTimeMillis) {
        this.endTimeMillis = endTimeMillis;
    }

    public final void setLocalParty(UserUri ownAddress) {
        localParty = ownAddress;
    }
}
