package com.ixroto.kandy.api.services.c;

/** A contact (vCard) message as the app reads it (MediaAttachment). */
public interface ContactCardContent extends FileContent {
    String getFileName();

    /** The contact's display name. */
    default String b() {
        return getFileName();
    }
}
