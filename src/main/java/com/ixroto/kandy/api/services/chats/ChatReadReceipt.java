/*
 * Event for a read chat message. It overrides only its event type, CHAT_MESSAGE_READ.
 */
package com.ixroto.kandy.api.services.chats;

import com.ixroto.kandy.events.model.EventType;
import com.ixroto.kandy.events.model.KandyEvent;

/**
 * Event for a read chat message
 */
public final class ChatReadReceipt extends KandyEvent {

    @Override
    public final EventType getEventType() {
        return EventType.CHAT_MESSAGE_READ;
    }
}
