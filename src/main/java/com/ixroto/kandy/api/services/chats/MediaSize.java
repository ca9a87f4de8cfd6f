/*
 * Size values whose toString is the lower-case name, using Locale.US; for example, MEDIUM gives
 * "medium".
 */
package com.ixroto.kandy.api.services.chats;

import java.util.Locale;

public enum MediaSize implements com.ixroto.kandy.api.services.c.x {
    SMALL, MEDIUM, LARGE;

    @Override
    public final String toString() {
        return this.name().toLowerCase(Locale.US);
    }
}
