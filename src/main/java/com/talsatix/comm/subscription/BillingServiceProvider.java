/*
 * Posts billing requests as JSON to a service base URL, which is read from feature config once in
 * the constructor. Each public method picks an operation path from config, builds the body from
 * the request's getParams and passes the request itself as the callback. postRequest performs the
 * HTTP call on an AsyncTask and reports the outcome in onPostExecute.
 */
package com.talsatix.comm.subscription;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.comm.HttpClientWrapper;
import com.talsatix.compat.ApiCompat;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingServiceProvider {
	private String serviceUrl;

	public BillingServiceProvider() {
		serviceUrl = FeatureConfig.getString("url_fring_services");
	}

	public final void fetchPurchasePackages() {
		// The fetch methods return silently here with no callback. sendRateRequest has no such
		// check, so its callback receives the 501 failure from postRequest instead.
		if (TextUtils.isEmpty(serviceUrl)) {
			return;
		}
		LogManager.logger.info("BillingServiceProvider:getPurchasePackages");
		GetPurchasedPackagesParams pack = new GetPurchasedPackagesParams();
		postRequest(FeatureConfig.getString("billing_service_operation_get_purchase_packages_path"), pack.getParams(), pack);
	}

	public final void fetchPackagesStatus() {
		if (TextUtils.isEmpty(serviceUrl)) {
			return;
		}
		LogManager.logger.info("BillingServiceProvider:getPackagesStatus");
		GetPackagesStatusParams operationToRate = new GetPackagesStatusParams();
		postRequest(FeatureConfig.getString("billing_service_operation_get_package_status_path"), operationToRate.getParams(), operationToRate);
	}

	public final void sendRateRequest(@NonNull OperationRateParams rateRequest) {
		postRequest(FeatureConfig.getString("billing_service_operation_rate_path"), rateRequest.getParams(), rateRequest);
	}

	private void postRequest(@Nullable final String path, @NonNull final JSONObject json, @Nullable final RequestCallback callback) {
		// A missing URL or path fails synchronously with code 501 before any task is created.
		if (TextUtils.isEmpty(serviceUrl) || path == null) {
			LogManager.logger.error(new StringBuilder("BillingServiceProvider:post").append("failed to send request cause missing URL").toString());
			if (callback != null) {
				callback.onResponseFailed(501, "failed to send request cause missing URL");
			}
			return;
		}

		AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
			// These are fields of the task so that the background step can set them and
			// onPostExecute can report them.
			private int statusCode;
			private String errorMessage;

			@Override
			@Nullable
			protected final JSONObject doInBackground(Void... params) {
				return sendRequest();
			}

			@Nullable
			private JSONObject sendRequest() {
				HttpClientWrapper httpWrapper = new HttpClientWrapper(serviceUrl, path);
				httpWrapper.addHeader("accept", "application/json");
				httpWrapper.addHeader("Content-Type", "application/json");
				httpWrapper.setMethod("POST");
				httpWrapper.setRequestBody(json.toString());
				try {
					httpWrapper.executeWifiChecked();
					statusCode = httpWrapper.getStatusCode();
					errorMessage = httpWrapper.getReasonPhrase();
					// Only a 200 with a parsable body succeeds. Any other status, or a 200 with a
					// null body, returns null, and the callback receives that status and reason
					// phrase.
					if (statusCode == 200) {
						String response = httpWrapper.getResponseBody();
						if (response != null) {
							try {
								return new JSONObject(response);
							} catch (JSONException e) {
								// A body that is not valid JSON is reported as 501 with the parser
								// message.
								statusCode = 501;
								errorMessage = "failed create json from response " + e.getLocalizedMessage();
								LogManager.logger.error(new StringBuilder("FringLocationManager:sendLocation")
									.append(errorMessage).toString());
							}
						}
					}
				} catch (IllegalArgumentException e) {
					// Only IllegalArgumentException is mapped to 501 here.
					statusCode = 501;
					errorMessage = "http execution failed " + e.getLocalizedMessage();
					LogManager.logger.error(new StringBuilder("BillingServiceProvider:post execution failed").append(e).toString());
				}
				return null;
			}

			@Override
			protected final void onPostExecute(@Nullable JSONObject json) {
				if (callback != null) {
					if (json != null) {
						callback.onResponseSucceeded(json);
					} else {
						callback.onResponseFailed(statusCode, errorMessage);
					}
				}
			}
		};
		// Run on the thread pool where supported, otherwise use the default executor
		if (ApiCompat.executorAvailable) {
			// THREAD_POOL_EXECUTOR lets several billing requests run at once instead of queuing
			// behind one another.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			return;
		}
		task.execute(new Void[0]);
	}
}
