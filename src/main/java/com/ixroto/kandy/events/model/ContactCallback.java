/*
 * Declares one callback that is handed a chat message together with a message listener.
 */
package com.ixroto.kandy.events.model;

import com.ixroto.kandy.api.services.chats.MessageListener;
import com.ixroto.kandy.chat.message.content.ChatMessage;

public interface ContactCallback {

    void onResult(ChatMessage chatMessage, MessageListener listener);
}
