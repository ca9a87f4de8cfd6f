package com.ixroto.kandy.api.services.c;

/** A file message as the app reads it (FileMessage). */
public interface FileContent extends com.ixroto.kandy.api.services.chats.MediaContent {
    void setFileId(String fileId);
    long getSize();
    android.net.Uri getUri();
    android.net.Uri getThumbnailUri();
    String getContentName();

    /** Sets the file id the file is downloaded by. */
    default void a(String fileId) {
        setFileId(fileId);
    }

    default long c() {
        return getSize();
    }

    /** The local file. */
    default android.net.Uri d() {
        return getUri();
    }

    default android.net.Uri e() {
        return getThumbnailUri();
    }

    /** The file name. */
    default String f() {
        return getContentName();
    }
}
