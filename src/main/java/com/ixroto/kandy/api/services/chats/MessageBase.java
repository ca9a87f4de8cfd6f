package com.ixroto.kandy.api.services.chats;

import org.json.JSONObject;

public interface MessageBase {
    ContentType getContentType();
    String getMimeType();
    String getText();
    /**
     * Raw JSON form of the message body.
     */
    JSONObject getJsonObject();

    /** The content type, as the app reads it. */
    default ContentType k() {
        return getContentType();
    }

    /** The text. */
    default String l() {
        return getText();
    }

    /** The mime type. */
    default String n() {
        return getMimeType();
    }
}
