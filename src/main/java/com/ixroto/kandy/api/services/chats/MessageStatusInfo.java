package com.ixroto.kandy.api.services.chats;

public interface MessageStatusInfo {
    /**
     * Numeric code reported alongside the upload status.
     */
    int getCode();
    UploadStatus getStatus();
}
