package com.ixroto.mobile.impl.services.call.handler;

import android.util.Base64;

import com.ixroto.mobile.NotificationProcessCallback;
import com.ixroto.mobile.api.utilities.Configuration;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.restmanager.RestGetRequest;
import com.ixroto.mobile.core.restmanager.RestManager;
import com.ixroto.mobile.core.restmanager.RestRequestFactory;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.core.restmanager.RestUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class HandlerUtil {

    /**
     * Decompress the given Base64 encoded, GZIP compressed String to String data.
     * @param value Base64 encoded, GZIP compressed data
     * @return the decompressed string
     * @throws IOException if decompression fails
     */
    static String decompress(String value) throws IOException {
        GZIPInputStream in = null;
        ByteArrayInputStream byteStream = null;
        try {
            byte[] compressed = Base64.decode(value, Base64.DEFAULT);
            byteStream = new ByteArrayInputStream(compressed);
            in = new GZIPInputStream(byteStream, 32);
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[32];
            int c;
            while ((c = in.read(buffer)) != -1) {
                result.write(buffer, 0, c);
            }
            return result.toString();
        } finally {
            if (byteStream != null) {
                byteStream.close();
            }
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Send a GET request to the given url and getting the SDP as JsonObject then parsing SDP
     * string from it.
     *
     * @param tag tag used for logging
     * @param url URL to send request - NOTE: Given url must start with /
     * @param callback to inform success or failure
     */
    static void pollRequest(final String tag, String url,
            final NotificationProcessCallback callback) {
        RestResponseHandler responseHandler = new RestResponseHandler("eventDataResponse", "PollUrlResponseHandler") {

            @Override
            public void onFinish(RestResponse response) {
                LogManager.log(Constants.LogLevel.TRACE, tag, "sendPollUrlRequestToServer sent successfully.");
                try {
                    /**
                     * Response of a successful poll request looks like as follows.
                     * {"eventDataResponse":{"sdp":"SDP"}}
                     */
                    JSONObject pollResponseBody = new JSONObject(response.getResponseBody());
                    String sdpString = pollResponseBody.getJSONObject("eventDataResponse")
                            .getString("sdp");
                    callback.onSuccess(sdpString);
                } catch (JSONException e) {
                    MobileError mobileError = new MobileError(
                            Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage());
                    callback.onFail(mobileError);
                }
            }

            @Override
            public void onFail(MobileError error) {
                LogManager.log(Constants.LogLevel.TRACE, tag, "sendPollUrlRequestToServer failed.");
                callback.onFail(error);
            }
        };

        Configuration configuration = Configuration.getInstance();
        String pushServerUrl = configuration.getPushServerURL().getProtocol() + "://"
                + configuration.getPushServerURL().getHost() + ":"
                + configuration.getPushServerURL().getPort();
        String fullPollUrl = pushServerUrl + url;
        RestGetRequest restRequest;
        try {
            restRequest = new RestGetRequest(
                    RestRequestFactory.createRestRequestHttpParameters(),
                    RestUtils.getDefaultCPaaSHeaders(), fullPollUrl);
            RestManager.getInstance().execute(restRequest, responseHandler);
        } catch (Exception e) {
            MobileError mobileError = new MobileError(
                    Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage());
            callback.onFail(mobileError);
        }
    }

    private HandlerUtil() {
        // Prevent creating an object of this utility class.
    }

}
