/*
 * Maps the two chat kinds to their wire strings, which toString returns.
 */
package com.ixroto.kandy.api.services.events2;

public enum ChatType {
    GROUP("group_chat"),
    SINGLE("single_chat");
    
    private final String type;

    private ChatType(String value) {
        this.type = value;
    }

    /**
     * Matches case-insensitively and returns null for null or unknown input; for example,
     * GROUP_CHAT gives GROUP.
     */
    public static ChatType fromString(String value) {
        for (int i = 0; i < values().length; i++) {
            if (values()[i].type.equalsIgnoreCase(value)) {
                return values()[i];
            }
        }
        return null;
    }

    @Override
    public final String toString() {
        return this.type.toString();
    }
}
