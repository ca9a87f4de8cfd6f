/*
 * Sends JSON requests to a configured services base URL on a background AsyncTask and delivers the
 * result to a listener on the UI thread. Subclasses call get or post, and both go through execute.
 * Execute checks the base URL and the path, then builds an HttpClientWrapper with JSON accept and
 * content-type headers. It starts an HttpClientTask on either the shared thread pool or the
 * default executor. The task keeps the status code, reason phrase and parsed body in its own
 * fields, then hands them to the listener in onPostExecute.
 */
package com.talsatix.comm;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.util.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseWebServiceProvider {
	/**
	 * Prefixes error log lines so a failed request shows which provider issued it.
	 */
	private final String tag;
    /**
     * Static, so it is read from FeatureConfig once when the class loads and is shared by every
     * provider instance.
     */
    protected static String servicesUrl = FeatureConfig.getString("url_fring_services");

    public BaseWebServiceProvider(String tag) {
        this.tag = tag;
    }

    /**
     * GET also carries the JSON body, because execute sets the request body for every method.
     */
    protected final void get(String path, @NonNull JSONObject data, JsonResponseListener jsonResponseListener) {
        execute(path, "GET", data, jsonResponseListener);
    }
    protected final void post(String path, @NonNull JSONObject data, JsonResponseListener jsonResponseListener) {
        execute(path, "POST", data, jsonResponseListener);
    }

    private final void execute(@Nullable String path, String method, @NonNull JSONObject data, @Nullable JsonResponseListener jsonResponseListener) {
        String target = servicesUrl;
        // An empty or null base URL, or a null path, fails at once on the caller's thread: no task
        // is created, and the listener gets onResultWithKey with null JSON and this message.
        if (TextUtils.isEmpty(target) || path == null) {
            final String errorMessage = "failed to send request cause missing URL";
            LogManager.logger.error(tag + ":" + method + " " + errorMessage);
            if (jsonResponseListener != null) {
                jsonResponseListener.onResultWithKey(null, errorMessage);
            }
            return;
        }
        final HttpClientWrapper httpClientWrapper = new HttpClientWrapper(target, path);
        httpClientWrapper.addHeader("accept", "application/json");
        httpClientWrapper.addHeader("Content-Type", "application/json");
        httpClientWrapper.setMethod(method);
        // Data must be non-null; its toString gives the compact JSON text sent as the body.
        httpClientWrapper.setRequestBody(data.toString());
        HttpClientTask task = new HttpClientTask(jsonResponseListener);
        // The shared THREAD_POOL_EXECUTOR lets several requests run at once; plain execute uses
        // AsyncTask's default executor, which runs tasks one after another.
        if (AppConfig.useThreadPoolExecutor) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpClientWrapper);
        } else {
            task.execute(httpClientWrapper);
        }
    }

    protected static String getServicesUrl() {
    	return servicesUrl;
    }
	
	/**
	 * Static so it keeps no reference to the provider; a new instance is made per request because
	 * an AsyncTask can run only once.
	 */
	private static final class HttpClientTask extends AsyncTask<HttpClientWrapper, Void, Void> {
        private String statusMessage;
        private int statusCode;
        private JSONObject responseJson;
        private JsonResponseListener listener;

        public HttpClientTask( JsonResponseListener listener) {
            this.listener = listener;
        }

        @Override
		@Nullable
        protected final Void doInBackground(HttpClientWrapper... params) {
            // Only the first wrapper passed to execute is used.
            HttpClientWrapper client = params[0];
            try {
                client.executeWifiChecked();
                statusCode = client.getStatusCode();
                statusMessage = client.getReasonPhrase();
                String responseStr = client.getResponseBody();
                // A null or empty body leaves responseJson null, so even a 200 reply reaches
                // onResult with null.
                if(!TextUtils.isEmpty(responseStr)) {
                    try {
                        responseJson = new JSONObject(responseStr);
                    } catch (JSONException e) {
                        // handleError overwrites the real status, so a 200 reply whose body is not
                        // valid JSON is reported as 501 through onResultWithKey.
                        handleError("BaseWebServiceProvider:HttpClientTask:doInBackground, failed create json from response " + e.getLocalizedMessage());
                    }
                }
            } catch (IllegalArgumentException e){
                handleError("BaseWebServiceProvider:HttpClientTask:doInBackground, http execution failed " + e.getLocalizedMessage());
            }
            return null;
        }

        private void handleError(String errorMessage) {
            // 501 Not Implemented
            statusCode = 501;
            // Replaces the server reason phrase with a localized string resource, so the listener
            // gets a user-facing message rather than the HTTP text.
            statusMessage = KandyApplication.getInstance().getStringResource(R.string.server_not_connected_title);
            LogManager.logger.error(errorMessage);
        }

        @Override
        protected final void onPostExecute(Void result) {
            if (listener != null) {
                // Only exactly 200 counts as success; for example, 201 or 204 goes to
                // onResultWithKey along with the reason phrase.
                if (statusCode == 200) {
                    listener.onResult(responseJson);
                } else {
                    listener.onResultWithKey(responseJson, statusMessage);
                }
            }
        }
    }
}
