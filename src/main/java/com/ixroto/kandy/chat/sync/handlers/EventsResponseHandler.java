/*
 * Receives the end-of-events flag and a timestamp-sorted batch of parsed messages from
 * PendingEventsHandler.onSuccess.
 */
package com.ixroto.kandy.chat.sync.handlers;

import com.ixroto.kandy.api.services.events.EventHandler;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;

import java.util.ArrayList;

public abstract class EventsResponseHandler extends EventHandler{
	public abstract void  handleEvents(boolean isEndOfEvents,ArrayList<OutgoingMessage> events);


}
