/*
 * Builds KANDY subscription URLs with Android's Uri.Builder, so path segments and query values are
 * encoded, not concatenated. The base URL has scheme http when Config.requestHttpProtocol is set
 * (else https), host Config.restServerIp, the Config.kandyVersion segment and the fixed path
 * "users/gateway/subscriptions". Resubscribe and unsubscribe add a "subscription" segment and a
 * subscription_id parameter; creation adds neither. key is sent only when the token is not carried
 * in a REST header, and device_id and device_native_id only when they are non-empty.
 */
package com.ixroto.mobile.adapter;

import android.net.Uri;
import android.text.TextUtils;

import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.impl.utilities.Config;
import com.ixroto.mobile.impl.utilities.SubscriptionParameters;

final class KandyRequestAdapter extends RequestAdapter {

	private static Uri buildBaseUri() {
		// appendPath encodes the version as a single segment, while appendEncodedPath keeps the
		// slashes of the fixed path.
		return new Uri.Builder()
			.scheme(Config.requestHttpProtocol ? "http" : "https")
			.authority(Config.restServerIp)
			.appendPath(Config.kandyVersion)
			.appendEncodedPath("users/gateway/subscriptions")
			.build();
	}

	@Override
	protected final String getBaseRequestUrl() {
		return buildBaseUri().toString();
	}

	@Override
	public final void sendReSubscriptionRequest(SubscriptionParameters subscriptionParameters, RestResponseHandler responseHandler) {
		Uri.Builder builder = buildBaseUri().buildUpon().appendPath("subscription");
		if(!Config.sendKandyTokenInRestHeader) {
			builder.appendQueryParameter("key", Config.kandyToken);
		}
		builder.appendQueryParameter("subscription_id", Config.subscriptionID);
		if (!TextUtils.isEmpty(Config.deviceId)) {
			builder.appendQueryParameter("device_id", Config.deviceId);
		}
		if (!TextUtils.isEmpty(Config.deviceNativeId)) {
			builder.appendQueryParameter("device_native_id", Config.deviceNativeId);
		}
		sendReSubscriptionRequestToServer(builder.toString(), subscriptionParameters, responseHandler);
	}

	@Override
	public final void sendSubscriptionRequest(SubscriptionParameters subscriptionParameters, RestResponseHandler responseHandler) {
		Uri.Builder builder = buildBaseUri().buildUpon();
		if(!Config.sendKandyTokenInRestHeader) {
			builder.appendQueryParameter("key", Config.kandyToken);
		}
		if (!TextUtils.isEmpty(Config.deviceId)) {
			builder.appendQueryParameter("device_id", Config.deviceId);
		}
		if (!TextUtils.isEmpty(Config.deviceNativeId)) {
			builder.appendQueryParameter("device_native_id", Config.deviceNativeId);
		}
		sendSubscriptionRequestToServer(builder.toString(), subscriptionParameters, responseHandler);
	}

	@Override
	public final void sendUnSubscriptionRequest(RestResponseHandler responseHandler) {
		Uri.Builder builder = buildBaseUri().buildUpon().appendPath("subscription");
		if(!Config.sendKandyTokenInRestHeader) {
			builder.appendQueryParameter("key", Config.kandyToken);
		}
		if (!TextUtils.isEmpty(Config.deviceId)) {
			builder.appendQueryParameter("device_id", Config.deviceId);
		}
		if (!TextUtils.isEmpty(Config.deviceNativeId)) {
			builder.appendQueryParameter("device_native_id", Config.deviceNativeId);
		}
		// Here subscription_id comes after the device parameters, unlike in the resubscribe URL.
		builder.appendQueryParameter("subscription_id", Config.subscriptionID);
		sendUnSubscriptionRequestToServer(builder.toString(), responseHandler);
	}
}
