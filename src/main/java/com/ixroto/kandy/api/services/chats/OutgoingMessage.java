package com.ixroto.kandy.api.services.chats;

import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.events.model.EventType;
import com.ixroto.kandy.events.model.JsonSerializable;

import java.util.UUID;

// this is a generic message type which helps to define common method for messages

public interface OutgoingMessage extends JsonSerializable, KandyEventInfo {

    void setStatus(VoidCallback callback);

    /**
     * Returns the event-model EventType. MessageBase.getContentType returns the chat ContentType
     * instead.
     */
    EventType getEventType();

    default EventType getContentType() {
        return getEventType();
    }
    UUID getUuid();
    long getTimestamp();

    boolean isDelivered();
    boolean isRead();

    String getText();

    /** The session the event belongs to; a wake-up event carries it as its text. */
    default String getSessionId() {
        return getText();
    }

    @Override
    default EventType d() {
        return getEventType();
    }

    @Override
    default boolean e() {
        return isDelivered();
    }
}
