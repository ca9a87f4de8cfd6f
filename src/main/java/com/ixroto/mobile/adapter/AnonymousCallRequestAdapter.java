/*
 * Builds anonymous-user subscription URLs from Config and passes them to the base class. Creation
 * posts to the collection URL, while resubscribe and unsubscribe append the subscription ID, for
 * example ".../rest/version/1/anonymous/<userName>/subscription/<subscriptionID>". Config values
 * are joined as-is, without URL encoding.
 */
package com.ixroto.mobile.adapter;

import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.impl.utilities.Config;
import com.ixroto.mobile.impl.utilities.SubscriptionParameters;

public class AnonymousCallRequestAdapter extends RequestAdapter {

	@Override
	protected String getBaseRequestUrl() {
		return Config.getUrlPrefix() + Config.getBaseUrl() + "/rest/version/1/anonymous/" + Config.userName + "/subscription";
	}

	@Override
	public void sendReSubscriptionRequest(SubscriptionParameters subscriptionParameters, RestResponseHandler responseHandler) {
		// Config.subscriptionID is read at call time, so it must already hold the ID of the
		// subscription being renewed.
		String baseRequestUrl = getBaseRequestUrl() + "/" + Config.subscriptionID;
		sendReSubscriptionRequestToServer(baseRequestUrl, subscriptionParameters, responseHandler);
	}

	@Override
	public void sendSubscriptionRequest(SubscriptionParameters subscriptionParameters, RestResponseHandler responseHandler) {
		sendSubscriptionRequestToServer(getBaseRequestUrl(), subscriptionParameters, responseHandler);
	}

	@Override
	public void sendUnSubscriptionRequest(RestResponseHandler responseHandler) {
		String baseRequestUrl = getBaseRequestUrl() + "/" + Config.subscriptionID;
		sendUnSubscriptionRequestToServer(baseRequestUrl, responseHandler);
	}

}
