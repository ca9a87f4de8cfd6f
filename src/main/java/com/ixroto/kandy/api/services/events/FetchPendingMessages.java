package com.ixroto.kandy.api.services.events;

import com.ixroto.kandy.events.model.EventType;
import com.ixroto.kandy.events.model.KandyEvent;

/**
 * Event of type {@link EventType#FETCH_PENDING_MESSAGES}.
 */
public final class FetchPendingMessages extends KandyEvent{
	
	/**
	 * Returns {@link EventType#FETCH_PENDING_MESSAGES}.
	 */
	@Override
	public final EventType getEventType() {
		// This event carries nothing beyond KandyEvent. Only its type distinguishes it.
		return EventType.FETCH_PENDING_MESSAGES;
	}

}
