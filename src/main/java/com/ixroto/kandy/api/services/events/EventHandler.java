package com.ixroto.kandy.api.services.events;

/**
 * Subclasses receive each event as an integer id plus JSON text.
 */
public abstract class EventHandler
{
	/** Set while a failure goes round the names below, so one that no subclass takes ends here. */
	private boolean failing;

	/** A failure; a handler that takes it under one of the other names below gets it there. */
	public void handleEvent(int eventId, String json) {
		if (failing) {
			return;
		}
		failing = true;
		try {
			onFailure(eventId, json);
		} finally {
			failing = false;
		}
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
