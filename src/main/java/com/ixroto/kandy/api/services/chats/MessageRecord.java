/*
 * A message with conversation id, body, type, sender, recipient and attachment. The default b
 * returns getUuid, and i converts the sender URI through ApiAdapters.record.
 */
package com.ixroto.kandy.api.services.chats;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.message.file.SmsMessageData;

/**
 * A message together with its body, source and destination.
 */
public interface MessageRecord extends OutgoingMessage, w, com.ixroto.kandy.api.services.c.k {
    String getConversationId();
    MessageBase getBody();
    KandyMessageType getMessageType();

    UserUri getFrom();
    UserUri getTo();

    SmsMessageData getAttachment();

    @Override
    default java.util.UUID b() {
        return getUuid();
    }

    @Override
    default com.ixroto.kandy.api.services.calls.UserAddress i() {
        return com.ixroto.kandy.api.ApiAdapters.record(getFrom());
    }
}
