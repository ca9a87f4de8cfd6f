/*
 * Receives the end-of-events flag, the timestamp-sorted messages and the conversation summary
 * counts from AllConversationsWithMessagesHandler once a response parses fully.
 */
package com.ixroto.kandy.chat.sync.handlers;

import com.ixroto.kandy.api.services.events.EventHandler;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.event.privateevent.PrivateEventKey;

import java.util.ArrayList;

public abstract class MessagesResponseHandler extends EventHandler{
	public abstract void  handleMessages(boolean isEndOfEvents,ArrayList<OutgoingMessage> conversationMessages, PrivateEventKey summaryOfConversation);

}
