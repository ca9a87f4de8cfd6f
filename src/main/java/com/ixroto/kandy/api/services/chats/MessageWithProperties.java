package com.ixroto.kandy.api.services.chats;

import java.util.Map;

/**
 * Messages of this type are intended for sending custom property lists between clients.
 */
public interface MessageWithProperties extends MessageBase, com.ixroto.kandy.api.services.c.CustomContent {
    /**
     * Custom key/value pairs carried by the message, with both keys and values as strings.
     */
    Map<String, String> getProperties();
}
