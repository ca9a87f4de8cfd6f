package com.ixroto.kandy.api.services.chats;

import org.json.JSONObject;

public interface MessageBase {
    ContentType getContentType();
    String getSender();
    String getMessageId();
    /**
     * Raw JSON form of the message body.
     */
    JSONObject getJsonObject();
}
