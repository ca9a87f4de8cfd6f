/*
 * Holds the state of a single call as a field bag that setters, subclasses and same-package code
 * fill in, and exposes those fields through the Call, HoldableCall and IncomingCall getters.
 * initialize sets callee, originalCallee, a one-entry participant list and the INITIAL state, and
 * those fields stay null until it runs. setTypeByCallee then classifies the call as VOIP or IN and
 * can rewrite callee. createActivityRecord snapshots the current fields into a CallActivityRecord.
 * Each getter returns one field directly, and which field it returns is given by its body, e.g.
 * isConnected returns conference.
 */
package com.ixroto.kandy.call.core.base;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.AddressType;
import com.ixroto.kandy.api.services.calls.Call;
import com.ixroto.kandy.api.services.calls.CallState;
import com.ixroto.kandy.api.services.calls.CallTerminationReason;
import com.ixroto.kandy.api.services.calls.HoldableCall;
import com.ixroto.kandy.api.services.calls.IncomingCall;
import com.ixroto.kandy.api.services.calls.KandyView;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.call.core.spi.CallMarker;
import com.ixroto.kandy.call.core.spi.CallType;
import com.ixroto.kandy.call.core2.SpidrCallImpl;
import com.ixroto.mobile.api.utilities.Configuration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public abstract class AbstractCall
        implements Call, HoldableCall, IncomingCall {
    protected CallType type;
    /**
     * Read back through getRemoteUri; only setCallId writes it.
     */
    private String callId;
    protected UserUri callee;
    protected UserUri forwardedTo;
    /**
     * Read back through getCallInfo; only setSessionId writes it.
     */
    private String sessionId;
    protected Date startTime;
    protected Date endTime;
    protected long duration;
    protected String dialedNumber;
    protected String displayName;
    protected String recordingId;
    protected boolean videoEnabled;
    protected boolean held;
    protected boolean conference;
    protected boolean missed;
    protected boolean muted;
    protected boolean speakerOn;
    protected boolean recording;
    /**
     * A random UUID for each instance, returned by getLocalUri; setDisplayName replaces it with
     * the string it is given.
     */
    protected String uniqueId = UUID.randomUUID().toString();
    protected CallState state;
    protected CallTerminationReason mediaState;
    protected UserUri originalCallee;
    protected int statusCode;
    protected List<CallParticipantBase> participants;
    protected CallMarker callRecord;
    protected KandyView localView;
    protected KandyView remoteView;
    protected CallActivityRecord activityRecord;
    protected List<UserUri> participantHistory;
    private static final String NAME = "KandyBaseCallCore";

    /**
     * Builds a new record from the current field values and replaces activityRecord. Each record
     * setter receives the value passed beside it, e.g. setMissed gets isHeld(), setForwarded gets
     * muted and setDurationString gets recordingId. Primitive values are captured at this moment,
     * so a later setDuration does not reach this record.
     */
    public final void createActivityRecord() {
        KandyLog.logDebug(NAME, "createActivityRecord: ");
        CallActivityRecord record = new CallActivityRecord();
        record.setTotalKandyRecords(this.participantHistory);
        record.setCallee(this.callee);
        record.setStartTime(this.startTime);
        record.setDuration(this.duration);
        record.setDurationString(this.recordingId);
        record.setEndTime(this.endTime);
        record.setMissed(isHeld());
        record.setForwarded(this.muted);
        record.setTransferred(this.speakerOn);
        record.setIncomingCall(this.videoEnabled);
        record.setVia(this.dialedNumber);
        record.setType(this.type);
        record.setStartedWithVideo(this.conference);
        record.setAudioOnly(this.missed);
        // Example: recording false and conference true give a video-call flag of true; only both
        // false give false.
        record.setVideoCall(this.recording || this.conference);
        KandyLog.logDebug(NAME, "createActivityRecord: created: " + record);
        this.activityRecord = record;
    }

    @Override
    public final String getRemoteUri() {
        return this.callId;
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

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void setLocalView(KandyView localView) {
        this.localView = localView;
    }

    @Override
    public void setRemoteView(KandyView remoteView) {
        this.remoteView = remoteView;
    }

    public final void setState(CallState state) {
        this.state = state;
    }

    @Override
    public String getLocalUri() {
        return this.uniqueId;
    }

    public final void setMediaState(CallTerminationReason mediaState) {
        this.mediaState = mediaState;
    }

    public final void setForwardedTo(UserUri forwardedTo) {
        this.forwardedTo = forwardedTo;
    }

    /**
     * The type defaults to VOIP and switches to IN when UriUtils sees a PSTN uri or isPSTNCall is
     * set; UriUtils is checked first either way. For IN, callee is replaced by a normalized PSTN
     * address built from the user name. If that throws, the error is logged, the type stays IN and
     * callee keeps its previous value. socialUri must not be null.
     */
    protected final void setTypeByCallee(UserUri socialUri, boolean isPSTNCall) {
        KandyLog.logDebug(NAME, "setTypeByCallee:  callee: " + socialUri + " isPSTNCall: " + isPSTNCall);
        boolean isIncomePSTNcall = UriUtils.isPstnUri(socialUri.getUri()) || isPSTNCall;
        this.type = CallType.VOIP;
        if (isIncomePSTNcall) {
            KandyLog.logDebug(NAME, "setTypeByCallee:  isIncomingPSTNcall");
            this.type = CallType.IN;
            try {
                this.callee = new UserUri(UserUri.normalizeUri(UriUtils.getPstnAddress(socialUri.getUserName())));
                return;
            } catch (KandyGeneralException e) {
                KandyLog.logError(NAME, "setTypeByCallee:  " + e.getLocalizedMessage(), e);
                return;
            }
        }
        KandyLog.logDebug(NAME, "setTypeByCallee:  isVOIPcall");
        this.type = CallType.VOIP;
    }

    public final void setType(CallType type) {
        this.type = type;
    }

    @Override
    public final UserUri getLocalAddress() {
        return this.callee;
    }

    /**
     * Stores the argument as uniqueId, so getLocalUri returns it from then on.
     */
    @Override
    public void setDisplayName(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public final void setRecording(boolean recording) {
        this.recording = recording;
    }

    public final Date getEndTime() {
        return this.endTime;
    }

    public final void setRecordingId(String recordingId) {
        this.recordingId = recordingId;
    }

    @Override
    public final CallState getState() {
        return this.state;
    }

    @Override
    public final CallType getStats() {
        return this.type;
    }

    @Override
    public final UserUri getRemoteAddress() {
        return this.forwardedTo;
    }

    @Override
    public final String getCallInfo() {
        return this.sessionId;
    }

    @Override
    public final Date getStartTime() {
        return this.startTime;
    }

    @Override
    public final long getDuration() {
        return this.duration;
    }

    /**
     * If building the current user's CONTACT uri from the configured username throws, the error is
     * logged and callRecord wraps null. callee and originalCallee start out equal, and only callee
     * is later rewritten by setTypeByCallee. Calling this again discards earlier participants.
     */
    protected final void initialize(UserUri callee) {
        KandyLog.logDebug(NAME, "init: callee: " + callee);
        UserUri currentUserUri = null;
        try {
            currentUserUri = new UserUri(Configuration.getInstance().getUsername(), AddressType.CONTACT);
        } catch (KandyGeneralException e) {
            KandyLog.logError(NAME, "initFromJson:  " + e.getLocalizedMessage(), e);
        }
        this.callRecord = new SpidrCallImpl(currentUserUri);
        this.callee = callee;
        this.originalCallee = callee;
        this.participants = new ArrayList(1);
        // SpidrCallImpl must be a CallParticipantBase for this add, and a CallMarker for
        // callRecord above.
        SpidrCallImpl cp = new SpidrCallImpl(callee);
        this.participants.add(cp);
        this.state = CallState.INITIAL;
    }

    @Override
    public final boolean isVideoCall() {
        return this.videoEnabled;
    }

    /**
     * Returns the held flag; likewise isConnected returns conference, isTerminated returns missed
     * and isEstablished returns recording, and of these only recording has a setter in this class.
     */
    @Override
    public final boolean isAudioMuted() {
        return this.held;
    }

    @Override
    public final boolean isConnected() {
        return this.conference;
    }

    @Override
    public final boolean isTerminated() {
        return this.missed;
    }

    @Override
    public final boolean isEstablished() {
        return this.recording;
    }

    /**
     * Returns dialedNumber, which has no setter in this class.
     */
    @Override
    public final String getTerminationReasonString() {
        return this.dialedNumber;
    }

    @Override
    public final CallTerminationReason getTerminationReason() {
        return this.mediaState;
    }

    @Override
    public final KandyView getLocalView() {
        return this.localView;
    }

    @Override
    public final KandyView getRemoteView() {
        return this.remoteView;
    }

    @Override
    public String getCallTag() {
        return this.displayName;
    }
}
