package com.ixroto.kandy.api.services.events;

/**
 * Abstract class for client to get callback by implementing Integer interface.
 */

public abstract class IntCallback extends EventHandler {

	/**
	 * Called with the result of the operation.
	 * 
	 * @param result
	 *            Result value of the operation.
	 */
	public abstract void onResult(int result);
}
