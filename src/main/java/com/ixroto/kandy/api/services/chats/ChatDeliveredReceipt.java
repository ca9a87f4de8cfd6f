/*
 * Event for a delivered chat message. It differs from its KandyEvent base only in reporting
 * CHAT_MESSAGE_DELIVERED as its type.
 */
package com.ixroto.kandy.api.services.chats;

import com.ixroto.kandy.events.model.EventType;
import com.ixroto.kandy.events.model.KandyEvent;

/**
 * Event for a delivered chat message
 */
public final class ChatDeliveredReceipt extends KandyEvent {

    @Override
    public final EventType getEventType() {
        return EventType.CHAT_MESSAGE_DELIVERED;
    }
}
