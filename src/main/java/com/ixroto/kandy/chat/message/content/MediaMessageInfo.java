package com.ixroto.kandy.chat.message.content;

import com.ixroto.kandy.api.services.chats.MessageBase;

/**
 * Message data that may carry a media payload.
 */
public interface MediaMessageInfo extends MessageBase {

    /**
     * @return the size of the message data.
     */
    long getSize();

    /**
     * True for file-stored data such as audio and contact messages, false for custom messages.
     */
    boolean isFileBacked();

}
