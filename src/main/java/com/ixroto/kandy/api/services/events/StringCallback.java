package com.ixroto.kandy.api.services.events;

/**
 * Abstract class for client to get call back by implementing String interface.
 */

public abstract class StringCallback extends EventHandler {

	
	/**
	 * Called with the resulting string.
	 */
	public abstract void onResult(String status);
}
