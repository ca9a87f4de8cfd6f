package com.ixroto.kandy.api.services.chats;

public interface MessageStatusInfo extends m {
    /**
     * Numeric code reported alongside the upload status.
     */
    int getCode();
    UploadStatus getStatus();
}
