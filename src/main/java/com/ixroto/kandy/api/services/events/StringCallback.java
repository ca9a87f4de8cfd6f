package com.ixroto.kandy.api.services.events;

/**
 * Abstract class for client to get call back by implementing String interface.
 */

public abstract class StringCallback extends EventHandler {

	
	/**
	 * Called with the resulting string.
	 */
	public abstract void onResult(String status);

	/** The app's name for onResult. */
	public void a(String status) {
		onResult(status);
	}

	/** The app's name for handleEvent. */
	public void a(int responseCode, String err) {
		handleEvent(responseCode, err);
	}
}
