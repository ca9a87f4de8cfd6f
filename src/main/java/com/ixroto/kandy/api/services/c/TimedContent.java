package com.ixroto.kandy.api.services.c;

/** An audio or video message as the app reads it (TimedMessage). */
public interface TimedContent {
    long getDuration();

    /** The duration in ms. */
    default long b() {
        return getDuration();
    }
}
