package com.ixroto.kandy.api.services.chats;

/** A chat message as the app builds it: recipient and content. */
public class NewChatMessage extends ChatMessage {
    public NewChatMessage(com.ixroto.kandy.api.services.calls.UserAddress recipient, MessageBase content) {
        super(com.ixroto.kandy.api.ApiAdapters.uri(recipient), content);
    }
}
