package com.ixroto.kandy.api.services.chats;

/** A file message as the app reads it (FileMessage). */
public interface MediaContent extends MessageBase {
    java.util.UUID getUuid();
    String getFileExtension();

    /** The content id. */
    default java.util.UUID h() {
        return getUuid();
    }

    /** The file extension. */
    default String j() {
        return getFileExtension();
    }
}
