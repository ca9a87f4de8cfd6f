package com.ixroto.kandy.api.services.c;

/** An audio or video message as the app reads it (TimedMessage). */
public interface n {
    long getTimestamp();

    /** The duration in ms. */
    default long b() {
        return getTimestamp();
    }
}
