package com.ixroto.kandy.api.services.conference;

/** The Call State of participant.
 */
public enum ParticipantCallState {

    /** None. */
    NONE("none"),

    /** Incoming. */
    INCOMING("incoming"),

    /** Outgoing. */
    OUTGOING("outgoing"),

    /** Both directions. */
    INCOMING_AND_OUTGOING("incoming_outgoing");

    private String name;

    /**
     * Each name must stay unique, because fromString returns the first case-insensitive match.
     */
    ParticipantCallState(String name) {
        this.name = name;
    }

    /**
     * Gets the ParticipantCallState for given name
     *
     * @param name the name
     * @return The ParticipantCallState or NONE
     */
    public static ParticipantCallState fromString(String name) {
        // Matches case-insensitively, so "Incoming_Outgoing" gives INCOMING_AND_OUTGOING. Null or
        // unknown names give NONE, so this never returns null.
        if (name != null) {
            for (ParticipantCallState callState : ParticipantCallState.values()) {
                if (name.equalsIgnoreCase(callState.name)) {
                    return callState;
                }
            }
        }

        return ParticipantCallState.NONE;
    }

    /** {@inheritDoc} */
    public final String getName() {
        return this.name;
    }

    /** {@inheritDoc} */
    @Override
    public final String toString() {
        return this.getName();
    }
}
