/*
 * Base class for the login-type subscription adapters. Subclasses build the URL, and the protected
 * helpers send it through RestManager with the caller's handler: a PUT with the resubscribe JSON,
 * a POST with the full subscription JSON, or a DELETE with no body. An exception thrown while
 * building the body or executing becomes handler.onFail with VALIDITY_FAILURE and the exception
 * message, so the handler must be non-null.
 */
package com.ixroto.mobile.adapter;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.restmanager.RestDeleteRequest;
import com.ixroto.mobile.core.restmanager.RestManager;
import com.ixroto.mobile.core.restmanager.RestPostRequest;
import com.ixroto.mobile.core.restmanager.RestPutRequest;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.impl.utilities.SubscriptionParameters;

import org.json.JSONObject;

public abstract class RequestAdapter {

	/**
	 * Returns the subscription collection URL for the subclass's login type.
	 */
	protected abstract String getBaseRequestUrl();

	public abstract void sendReSubscriptionRequest(SubscriptionParameters subscriptionParameters, RestResponseHandler responseHandler);

	protected void sendReSubscriptionRequestToServer(String subscriptionUrl, SubscriptionParameters subscriptionParameters, RestResponseHandler responseHandler) {
		try {
			JSONObject jsonObject = subscriptionParameters.getJsonObjectForReSubscribeRequest();
			RestPutRequest request = new RestPutRequest(jsonObject, subscriptionUrl);
			RestManager.getInstance().execute(request, responseHandler);
		}
		catch (Exception e) {
			responseHandler.onFail(new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage()));
		}
	}

	public abstract void sendSubscriptionRequest(SubscriptionParameters subscriptionParameters, RestResponseHandler responseHandler);

	protected void sendSubscriptionRequestToServer(String subscriptionUrl, SubscriptionParameters subscriptionParameters, RestResponseHandler responseHandler) {
		try {
			JSONObject jsonObject = subscriptionParameters.getJsonObject();
			RestPostRequest request = new RestPostRequest(jsonObject, subscriptionUrl);
			RestManager.getInstance().execute(request, responseHandler);
		}
		catch (Exception e) {
			responseHandler.onFail(new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage()));
		}
	}

	public abstract void sendUnSubscriptionRequest(RestResponseHandler responseHandler);

	protected void sendUnSubscriptionRequestToServer(String unregisterUrl, RestResponseHandler responseHandler) {
		// Built outside the try, so only an exception from execute() becomes an onFail here.
		RestDeleteRequest request = new RestDeleteRequest(unregisterUrl);
		try {
			RestManager.getInstance().execute(request, responseHandler);
		}
		catch (Exception e) {
			responseHandler.onFail(new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage()));
		}
	}

}
