package com.ixroto.kandy.api.services.events;

/**
 * Subclasses receive each event as an integer id plus JSON text.
 */
public abstract class EventHandler
{
	public abstract void handleEvent(int eventId, String json);
}
