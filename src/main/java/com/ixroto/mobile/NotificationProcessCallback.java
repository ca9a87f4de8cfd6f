package com.ixroto.mobile;

import com.ixroto.mobile.api.utilities.MobileError;

/**
 * An object that may be used to be notified about the stages in processing a request.
 */
public interface NotificationProcessCallback {
	
	/**
	 * Successful execution of a request
	 * @param responseText the response of the request execution
	 */
	public void onSuccess(String responseText);

	/**
	 * Unsuccessful execution of a request 
	 * @param error the MobileError of the request execution
	 */
	public void onFail(MobileError error);
}
