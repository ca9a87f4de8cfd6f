/*
 * Per-call usage record with setters for timing, SDP, call id, session id and extras. As a
 * UsageRecord, it exposes only a timestamp and a duration.
 */
package com.ixroto.kandy.session.model;

import com.ixroto.kandy.api.services.billing.UsageRecord;

import java.util.ArrayList;
import java.util.Date;

public final class CallSessionInfo implements UsageRecord {
    private double duration;
    private String remoteSdp;
    private Date endTime;
    private double ringTime;
    private String callId;
    private String sessionId;
    private ArrayList<Object> extras;
    private Date startTime;

    /**
     * The timestamp is the end time, not the start, so it stays null until setEndTime runs.
     */
    @Override
    public final Date getTimestamp() {
        return this.endTime;
    }

    /**
     * Stays 0.0 until setDuration runs; no value is derived from the start and end times.
     */
    @Override
    public final double getDuration() {
        return this.duration;
    }

    public final void setRingTime(double ringTime) {
        this.ringTime = ringTime;
    }

    public final void setRemoteSdp(String sdp) {
        this.remoteSdp = sdp;
    }

    public final void setCallId(String callId) {
        this.callId = callId;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public final void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public final void setDuration(double duration) {
        this.duration = duration;
    }

    public final void setExtras(ArrayList<Object> extras) {
        this.extras = extras;
    }
}
