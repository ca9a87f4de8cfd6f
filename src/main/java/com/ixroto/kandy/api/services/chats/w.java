package com.ixroto.kandy.api.services.chats;

/** A chat or SMS message as the app reads it (MessageRecord). */
public interface w {
    /** The message id. */
    java.util.UUID b();

    /** The recipient. */
    com.ixroto.kandy.api.services.calls.UserAddress i();
}
