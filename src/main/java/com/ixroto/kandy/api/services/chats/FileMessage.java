/*
 * A message carrying a file: local and thumbnail URIs, size, name and a transfer-state tracker.
 * Its server file id and UUID can both be set after construction.
 */
package com.ixroto.kandy.api.services.chats;

import android.net.Uri;

import com.ixroto.kandy.message.file.ProgressTracker;

import java.util.UUID;

public interface FileMessage extends MessageBase, com.ixroto.kandy.api.services.c.FileContent {

    void setFileId(String fileId);
    Uri getThumbnailUri();
    Uri getUri();
    long getSize();
    String getContentName();
    ProgressTracker getState();

    UUID getUuid();
    void setUuid(UUID uuid);

    String getFileId();
    String getFileExtension();
}
