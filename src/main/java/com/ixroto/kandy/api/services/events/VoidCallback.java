package com.ixroto.kandy.api.services.events;

/**
 * Abstract class for client to get call back by implementing Void() interface.
 */

public abstract class VoidCallback extends EventHandler {

	/**
	 * Called when the operation completes. No result value is passed.
	 */
	public abstract void onResult();

	/** The app's name for onResult. */
	public void a() {
		onResult();
	}

	/** The app's name for handleEvent. */
	public void a(int responseCode, String err) {
		handleEvent(responseCode, err);
	}
}
