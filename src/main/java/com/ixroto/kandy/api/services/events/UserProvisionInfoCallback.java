package com.ixroto.kandy.api.services.events;

/**
 * Abstract class for client to get callback by implementing callback interface.
 */

public abstract class UserProvisionInfoCallback extends EventHandler {

	/**
	 * Called with the user provision information. 
	 * @param result
	 *            User provision information.
	 */
	public abstract void onResult(UserProvisionInfo result);
}
