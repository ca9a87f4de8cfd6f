package com.ixroto.kandy.api.services.chats;

public interface MessageStatusInfo extends MessageProgress, com.ixroto.kandy.api.services.c.TransferProgress {
    /**
     * Numeric code reported alongside the upload status.
     */
    int getCode();
    UploadStatus getStatus();

    @Override
    default int a() {
        return getCode();
    }
}
