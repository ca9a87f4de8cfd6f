package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.api.error.KandyError;

/**
 * The Class FailedParticipantAction. Action results per participant
 */
public final class FailedParticipantAction implements FailedParticipantActionInfo {
    /**
     * Both fields are package-private and have no getters. Only code in this package can read
     * which action failed and why.
     */
    ConferenceParticipantActionParams participantAction;

    KandyError                        error;

    /**
     * Instantiates a new failed participant action.
     *
     * @param action the action
     * @param error the error
     */
    public FailedParticipantAction(ConferenceParticipantActionParams action, KandyError error) {
        this.participantAction = action;
        this.error = error;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "FailedActionParmas [ParticipantAction=" + this.participantAction + ", Error=" +
               this.error + "]";
    }

}
