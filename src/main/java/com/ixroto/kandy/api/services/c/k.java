package com.ixroto.kandy.api.services.c;

/** A chat message as the app reads it (MessageRecord): its id and its content. */
public interface k {
    java.util.UUID b();

    com.ixroto.kandy.api.services.chats.MessageBase getBody();

    default com.ixroto.kandy.api.services.chats.MessageBase k() {
        return getBody();
    }
}
