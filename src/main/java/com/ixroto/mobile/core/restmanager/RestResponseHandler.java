/*
 * Interprets a RestResponse and reports the outcome through the abstract onFinish and onFail
 * callbacks that subclasses supply. parseRestResponse first rejects 401 and 403 replies, then
 * parses the body as JSON and takes its status object from the member named responseBodyName. When
 * that member is missing, it rebuilds the status object from a meta/results layout. The statusCode
 * values 0, 1 and 2 lead to onFinish with the raw response. Any other value becomes a MobileError
 * carrying the description and an optional retryAfter, while JSON problems become HTTP_ERROR.
 */
package com.ixroto.mobile.core.restmanager;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RestResponseHandler {

    /**
     * Names of top-level JSON members that wrap a response's status object; one of these is passed
     * to the constructor as responseBodyName.
     */
    public static final String addressBookResponseBodyName = "addressBookResponse";
    public static final String presenceResponseBodyName = "presenceResponse";
    public static final String imResponseBodyName = "imResponse";
    public static final String presenceWatcherResponseBodyName = "presenceWatcherResponse";
    public static final String subscriptionResponseBodyName = "subscribeResponse";

    public static final String callControlResponseBodyName = "callControlResponse";
    public static final String callDispositionResponseBodyName = "callDispositionResponse";
    public static final String callMeResponseBodyName = "callMeResponse";

    private String TAG;
    private String responseBodyName;
    /**
     * Logged only next to a failing status code; nothing in this class sets it.
     */
    protected String requestBody;

    public RestResponseHandler(String responseBodyName, String TAG){
        this.responseBodyName = responseBodyName;
        this.TAG = TAG;
    }

    abstract public void onFinish(RestResponse restResponse);
    abstract public void onFail(MobileError error);

    /**
     * Sends any exception through the same onFail path as parse errors, with code
     * BAD_REQUEST_FAILURE.
     */
    public void parseException(Exception e) {
        MobileError error = new MobileError(Constants.ErrorCodes.BAD_REQUEST_FAILURE, "Rest response threw exception : " + e.getMessage());
        onFail(error);
    }

    /**
     * Maps {"meta":{"status_code":N},"results":{"error":{"message":M}}} to
     * {"statusCode":N,"description":M}. A missing member throws JSONException, so such a body
     * without results.error ends as HTTP_ERROR.
     */
    private JSONObject convertKOLToSPiDRResponse(JSONObject kolResponse) throws JSONException {
        JSONObject spidrResponse = new JSONObject();

        JSONObject meta = kolResponse.getJSONObject("meta");
        spidrResponse.put("statusCode", meta.getInt("status_code"));

        JSONObject results = kolResponse.getJSONObject("results");
        JSONObject error = results.getJSONObject("error");
        spidrResponse.put("description",error.getString("message"));

        return spidrResponse;
    }

    public void parseRestResponse(RestResponse response) {

        // Authentication failures are decided from the HTTP code alone, before the body is read.
        if (response.getResponseCode() == 401 || response.getResponseCode() == 403) {

            MobileError error = new MobileError(Constants.ErrorCodes.AUTHENTICATION_FAILURE, "Authentication Error! Code:" + response.getResponseCode() + " Phrase: " + response.getReasonPhrase());
            LogManager.log(Constants.LogLevel.ERROR, TAG, error.getErrorMessage());
            onFail(error);
            return;
        }

        try {

            // Only null is caught here; an empty string fails in the JSONObject constructor and
            // becomes HTTP_ERROR.
            if(response.getResponseBody() == null) {
                MobileError  error = new MobileError(Constants.ErrorCodes.NULL_POINTER_FAILURE, "Response body is null");
                onFail(error);
                return;
            }

            JSONObject resp = new JSONObject(response.getResponseBody());
            JSONObject spidrResponse;

            if(resp.has(responseBodyName)) {
                spidrResponse = resp.getJSONObject(responseBodyName);

            } else {
                spidrResponse = convertKOLToSPiDRResponse(resp);
            }

            // An absent or JSON-null statusCode leaves 0 and therefore counts as success.
            int statusCode = 0;

            if (!spidrResponse.isNull("statusCode"))
                statusCode = spidrResponse.getInt("statusCode");

            // Status codes 0, 1 and 2 are treated as success
            if(statusCode != 0 && statusCode != 1 && statusCode != 2) {

                LogManager.log(Constants.LogLevel.ERROR, TAG, "Request Status Code " + statusCode + " Resp : " + response.getResponseBody() + ", ReqBody:" + requestBody);

                // Example: {"statusCode":42} with no description gives a MobileError with code 42
                // and the HTTP reason phrase as its message.
                MobileError error = new MobileError(statusCode, spidrResponse.
                        has("description") ? spidrResponse.getString("description") : response.getReasonPhrase());

                // retryAfter is read as text from a JSON string or number; JSON null leaves it at 0.
                if (spidrResponse.has("retryAfter")) {
                    // String.valueOf lets both "30" and 30 reach the parser as the text "30".
                    String retryAfter = spidrResponse.isNull("retryAfter") ? null : String.valueOf(spidrResponse.get("retryAfter"));
                    NumberFormat format = DecimalFormat.getInstance(Locale.ENGLISH);
                    error.retryAfter = 0;

                    try {
                        // parse reads only the leading number, so "30s" gives 30.0, while "abc"
                        // throws ParseException and leaves retryAfter at 0.
                        error.retryAfter = retryAfter != null ? format.parse(retryAfter).doubleValue() : 0;
                    } catch (ParseException e) {
                        LogManager.log(Constants.LogLevel.ERROR, "Session Params", "retry after value of response could not be parsed : " + retryAfter);
                    }
                }

                onFail(error);

            } else {
                LogManager.log(Constants.LogLevel.INFO, TAG, "Request is successfully sent");
                // onFinish receives the unparsed RestResponse, so callers read the body
                // themselves.
                onFinish(response);

            }

        } catch(JSONException e) {

            // Reached for a body that is not a JSON object or that lacks a member read above.
            MobileError error = new MobileError(Constants.ErrorCodes.HTTP_ERROR, "HTTP Error! Code:" + response.getResponseCode() + " Phrase: " + response.getReasonPhrase());
            LogManager.log(Constants.LogLevel.ERROR, TAG, error.getErrorMessage());
            onFail(error);
        }
    }
}
