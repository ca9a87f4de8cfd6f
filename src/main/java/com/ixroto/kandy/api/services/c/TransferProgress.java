package com.ixroto.kandy.api.services.c;

/** The progress of a transfer as the app reads it (MessageStatusInfo). */
public interface TransferProgress {
    /** The progress in percent. */
    int a();
}
