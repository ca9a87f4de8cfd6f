package com.talsatix.conference;

import com.ixroto.kandy.api.services.h.ConferenceParticipantInfo;
import com.ixroto.kandy.api.services.conference.ParticipantCallState;

/**
 * This class works as the call model: it wraps a conference participant
 * together with a label which represents the call and a handled flag.
 */
public final class CallWrapper {

    /**
     * handled.
     */
    private boolean handled;

    /**
     * call.
     */
    private ConferenceParticipantInfo call;

    /**
     * label.
     */
    private String label;

    /**
     * Constructor.
     *
     * @param newCall {@link ConferenceParticipantInfo}
     */
    public CallWrapper(final ConferenceParticipantInfo newCall) {
        // A wrapper starts unhandled, and its label is null until setLabel is called.
        this.call = newCall;
        this.handled = false;
    }

    /**
     * <b>getCall</b> of the call.
     *
     * @return {@link ConferenceParticipantInfo}
     */
    public final ConferenceParticipantInfo getCall() {
        return call;
    }

    /**
     * Checks if the call is handled.
     *
     * @return true if handled
     */
    public final boolean isHandled() {
        return handled;
    }

    /**
     * Marks the call as handled.
     */
    public final void markHandled() {
        // One-way: nothing here clears the flag again.
        this.handled = true;
    }

    /**
     * Sets the label of the call.
     *
     * @param newLabel the label which represents this call
     */
    public final void setLabel(final String newLabel) {
        this.label = newLabel;
    }

    /**
     * Checks if the call is an incoming call.
     *
     * @return true if the call is incoming for audio.
     */
    public final boolean isIncoming() {
        // Only d() is checked here. An incoming e() is reported by hasIncomingRemote instead.
        return (call.d() == ParticipantCallState.INCOMING);
    }

    /**
     * Checks if the call is in IDLE state.
     *
     * @return true if audio and video are in Idle state.
     */
    public final boolean isIdle() {
        // Idle only when both e() and d() are NONE. An incoming state in either one means not
        // idle.
        return call.e() == ParticipantCallState.NONE
                && call.d() == ParticipantCallState.NONE;
    }

    /**
     * Checks if the call has an incoming video call.
     *
     * @return true if a call has an incoming video call, otherwise, false.
     */
    public final boolean hasIncomingRemote() {
        return (call.e() == ParticipantCallState.INCOMING);
    }

    /**
     * <b>getLabel</b> of the call.
     *
     * @return the label which represents this call
     */
    public final String getLabel() {
        return label;
    }
}
