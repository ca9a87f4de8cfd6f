/*
 * Holds the details of one call as a plain mutable record that is filled one value at a time
 * through setters. The shown code reads the values back only through toString, which joins them
 * into one bracketed line. No setter checks or copies its argument, so later changes to a passed
 * List or Date also show up in this record.
 */
package com.ixroto.kandy.call.core.base;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.call.core.spi.CallType;

import java.util.Date;
import java.util.List;

public final class CallActivityRecord {

    /**
     * Stored by reference exactly as passed to setTotalKandyRecords. toString prints it through
     * the list's own toString, or prints "null" when it was never set.
     */
    private List<UserUri> totalKandyRecords;

    private UserUri callee;

    private CallType type;

    private String via;

    protected boolean audioOnly;

    /**
     * Kept apart from durationString, and no setter keeps the two in step, so the caller must set
     * each one itself.
     */
    private long duration;

    private String durationString;

    private boolean incomingCall;

    private boolean missed;

    private boolean forwarded;

    private boolean transferred;

    private boolean videoCall;

    private Date startTime;

    private Date endTime;

    private boolean startedWithVideo;

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    public final void setCallee(UserUri callee) {
        this.callee = callee;
    }

    public final void setType(CallType type) {
        this.type = type;
    }

    public final void setDurationString(String durationString) {
        this.durationString = durationString;
    }

    public final void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public final void setTotalKandyRecords(List<UserUri> totalKandyRecords) {
        this.totalKandyRecords = totalKandyRecords;
    }

    public final void setStartedWithVideo(boolean startedWithVideo) {
        this.startedWithVideo = startedWithVideo;
    }

    public final void setVia(String via) {
        this.via = via;
    }

    public final void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public final void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    public final void setIncomingCall(boolean incomingCall) {
        this.incomingCall = incomingCall;
    }

    public final void setMissed(boolean missed) {
        this.missed = missed;
    }

    public final void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }

    public final void setTransferred(boolean transferred) {
        this.transferred = transferred;
    }

    public final void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    @Override
    public final String toString() {
        // Some labels differ from the field names: callee prints as calleeRecord and every boolean
        // flag gets an is prefix, so anything searching logs must use these labels. Fields never
        // set print as "null", 0 or false.
        return "KandyCallActivityRecord [totalKandyRecords=" + totalKandyRecords + ", calleeRecord=" + callee
                + ", type=" + type + ", startTime=" + startTime + ", endTime=" + endTime + ", duration=" + duration
                + ", durationString=" + durationString + ", via=" + via + ", isStartedWithVideo=" + startedWithVideo
                + ", isAudioOnlyCall=" + audioOnly + ", isIncomingCall=" + incomingCall + ", isMissed=" + missed
                + ", isForwarded=" + forwarded + ", isTransferred=" + transferred + ", isVideoCall=" + videoCall + "]";
    }
}
