package com.ixroto.kandy.api.services.chats;

/** An SDK event as the app reads it (OutgoingMessage). */
public interface KandyEventInfo {
    /** The event's type. */
    com.ixroto.kandy.events.model.EventType d();

    /** Whether the event comes from the history. */
    boolean e();
}
