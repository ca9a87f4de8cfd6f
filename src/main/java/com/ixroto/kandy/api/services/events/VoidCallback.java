package com.ixroto.kandy.api.services.events;

/**
 * Abstract class for client to get call back by implementing Void() interface.
 */

public abstract class VoidCallback extends EventHandler {

	/**
	 * Called when the operation completes. No result value is passed.
	 */
	public abstract void onResult();
}
