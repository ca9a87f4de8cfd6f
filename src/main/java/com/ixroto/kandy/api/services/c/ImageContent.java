package com.ixroto.kandy.api.services.c;

/** An image as the app reads it (ImageMessage). */
public interface ImageContent extends com.ixroto.kandy.api.services.chats.MediaContent {
    void setUuid(java.util.UUID uuid);

    /** Sets the content id the image is downloaded by. */
    default void a(java.util.UUID uuid) {
        setUuid(uuid);
    }
}
