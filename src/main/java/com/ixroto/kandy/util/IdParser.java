package com.ixroto.kandy.util;

import java.util.UUID;

/**
 * Reads the UUIDs that server messages carry, in the dashed form or as 32 hex digits.
 */
public final class IdParser {

    private IdParser() {
    }

    /**
     * @return the UUID, or null when the text is empty or no UUID
     */
    public static UUID parseUuid(String text) {
        if (text == null) {
            return null;
        }
        String id = text.trim();
        if (id.length() == 32 && id.indexOf('-') < 0) {
            id = id.substring(0, 8) + "-" + id.substring(8, 12) + "-" + id.substring(12, 16) + "-"
                    + id.substring(16, 20) + "-" + id.substring(20);
        }
        if (id.length() != 36) {
            return null;
        }
        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
