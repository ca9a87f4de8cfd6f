package com.ixroto.kandy.api.services.i;

/** A last-seen date as the app reads it (DateProvider). */
public interface LastSeenDate {
    java.util.Date getDate();

    default java.util.Date b() {
        return getDate();
    }
}
