package com.ixroto.kandy.api.services.c;

/** The progress of a transfer as the app reads it (MessageStatusInfo). */
public interface m {
    /** The progress in percent. */
    int a();
}
