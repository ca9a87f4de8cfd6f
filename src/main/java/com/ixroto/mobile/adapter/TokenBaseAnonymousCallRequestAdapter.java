/*
 * Builds anonymous-user subscription URLs with a token realm query. Creation uses
 * ".../anonymous/<userName>/subscription?tokenrealm=<realm>", while resubscribe and unsubscribe
 * insert "/<subscriptionID>" before the query. Config values are joined without URL encoding.
 */
package com.ixroto.mobile.adapter;

import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.impl.utilities.Config;
import com.ixroto.mobile.impl.utilities.SubscriptionParameters;

public class TokenBaseAnonymousCallRequestAdapter extends RequestAdapter {

	/**
	 * Starts with "?", so it must follow the complete path, and no other query may come before it.
	 */
	private static final String	TOKEN_REALM_REST_SERVICE_BASE	= "?tokenrealm=";

	@Override
	protected String getBaseRequestUrl() {
		return Config.getUrlPrefix() + Config.getBaseUrl() + "/rest/version/1/anonymous/" + Config.userName + "/subscription";
	}

	@Override
	public void sendReSubscriptionRequest(SubscriptionParameters subscriptionParameters, RestResponseHandler responseHandler) {
		String baseRequestUrl = getBaseRequestUrl() + "/" + Config.subscriptionID + TOKEN_REALM_REST_SERVICE_BASE + Config.tokenRealm;
		sendReSubscriptionRequestToServer(baseRequestUrl, subscriptionParameters, responseHandler);
	}

	@Override
	public void sendSubscriptionRequest(SubscriptionParameters subscriptionParameters, RestResponseHandler responseHandler) {
		String baseRequestUrl = getBaseRequestUrl() + TOKEN_REALM_REST_SERVICE_BASE + Config.tokenRealm;
		sendSubscriptionRequestToServer(baseRequestUrl, subscriptionParameters, responseHandler);

	}

	@Override
	public void sendUnSubscriptionRequest(RestResponseHandler responseHandler) {
		String baseRequestUrl = getBaseRequestUrl() + "/" + Config.subscriptionID + TOKEN_REALM_REST_SERVICE_BASE + Config.tokenRealm;
		sendUnSubscriptionRequestToServer(baseRequestUrl, responseHandler);
	}
}
