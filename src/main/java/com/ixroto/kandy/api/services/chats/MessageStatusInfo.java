package com.ixroto.kandy.api.services.chats;

public interface MessageStatusInfo extends MessageProgress, com.ixroto.kandy.api.services.c.TransferProgress {
    /**
     * The progress of the transfer, reported alongside the upload status.
     */
    int getProgress();
    UploadStatus getStatus();

    @Override
    default int a() {
        return getProgress();
    }
}
