package com.ixroto.kandy.api.services.events;

/**
 * Subclasses receive each event as an integer id plus JSON text.
 */
public abstract class EventHandler
{
	public abstract void handleEvent(int eventId, String json);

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
