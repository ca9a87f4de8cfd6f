/*
 * Maps invite types to their lowercase wire names and back.
 */
package com.ixroto.kandy.api.services.conference;

/** Conference invite type */
public enum ConferenceInviteType{
    /** None */
    NONE("none"),

    /** Chat */
    CHAT("chat"),

    /** Call */
    CALL("call");

    private String name;

    ConferenceInviteType(String name) {
        this.name = name;
    }

    /**
     * Matches case-insensitively against the wire names, so "CHAT" and "chat" both give CHAT. Null
     * or an unknown string such as "video" falls back to NONE rather than throwing.
     */
    public static ConferenceInviteType fromString(String name) {
        if (name != null) {
            for (ConferenceInviteType type : ConferenceInviteType.values()) {
                if (name.equalsIgnoreCase(type.name)) {
                    return type;
                }
            }
        }

        return ConferenceInviteType.NONE;
    }

    /** {@inheritDoc} */
    public final String getName() {
        return this.name;
    }

    /** {@inheritDoc} */
    @Override
    public final String toString() {
        // Returns the wire name, e.g. "call", not the constant name that name() gives.
        return this.getName();
    }

}
