package com.ixroto.kandy.api.services.events;

/**
 * Abstract class for client to get callback by implementing callback interface.
 */

public abstract class JsonWrapperCallback extends EventHandler {

	/**
	 * Called with the result of the operation.
	 * @param result
	 *            Result of the operation.
	 */
	public abstract void onResult(JsonWrapper result);
}
