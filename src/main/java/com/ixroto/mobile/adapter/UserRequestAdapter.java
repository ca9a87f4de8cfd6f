/*
 * Builds regular-user subscription URLs under ".../rest/version/1/user/<userName>/subscription".
 * Creation posts there, while resubscribe and unsubscribe target that URL plus "/" and
 * Config.subscriptionID. Values are read from Config at call time and joined without URL encoding.
 */
package com.ixroto.mobile.adapter;

import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.impl.utilities.Config;
import com.ixroto.mobile.impl.utilities.SubscriptionParameters;

final class UserRequestAdapter extends RequestAdapter {

	@Override
	protected final String getBaseRequestUrl() {
		return Config.getUrlPrefix() + Config.getBaseUrl() + "/rest/version/1/user/" + Config.userName + "/subscription";
	}

	@Override
	public final void sendReSubscriptionRequest(SubscriptionParameters subscriptionParameters, RestResponseHandler responseHandler) {
		String baseRequestUrl = getBaseRequestUrl() + "/" + Config.subscriptionID;
		sendReSubscriptionRequestToServer(baseRequestUrl, subscriptionParameters, responseHandler);
	}

	@Override
	public final void sendSubscriptionRequest(SubscriptionParameters subscriptionParameters, RestResponseHandler responseHandler) {
		sendSubscriptionRequestToServer(getBaseRequestUrl(), subscriptionParameters, responseHandler);
	}

	@Override
	public final void sendUnSubscriptionRequest(RestResponseHandler responseHandler) {
		// Unsubscribe sends a DELETE to the same URL that resubscribe sends its PUT to.
		String baseRequestUrl = getBaseRequestUrl() + "/" + Config.subscriptionID;
		sendUnSubscriptionRequestToServer(baseRequestUrl, responseHandler);
	}

}
