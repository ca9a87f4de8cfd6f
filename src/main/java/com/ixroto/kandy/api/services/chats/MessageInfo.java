package com.ixroto.kandy.api.services.chats;

/**
 * Corresponds to a type of message sent from one client to other(s)
 */
public interface MessageInfo extends MessageBase {
}
