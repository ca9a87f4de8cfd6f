package com.ixroto.kandy.api.services.events;

/**
 * Subclasses receive each event as an integer id plus JSON text.
 */
public abstract class EventHandler
{
	/** A failure; a handler that takes it under one of the other names below gets it there. */
	public void handleEvent(int eventId, String json) {
		onFailure(eventId, json);
	}

	/** A failed request; reported through handleEvent. */
	public void onRequestFailed(int responseCode, String err) {
		handleEvent(responseCode, err);
	}

	public void onFailure(int responseCode, String err) {
		onRequestFailed(responseCode, err);
	}

	public void onError(int responseCode, String err) {
		onRequestFailed(responseCode, err);
	}
}
