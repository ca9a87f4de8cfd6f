package com.ixroto.mobile.core.restmanager;

import org.json.JSONObject;

/**
 * This class contains method to handle the POST Http request.
 */
public class RestPostRequest extends RestRequest {

    /**
     * @param requestHeader attached with the POST request.
     * @param requestBody   attached with the POST request.
     * @param baseURL       attached with the POST request.
     */
    public RestPostRequest(final RestHeader requestHeader, final JSONObject requestBody, final String baseURL) {
        super(RestRequest.POST, baseURL, requestHeader, requestBody);
    }

    /**
     * @param requestBody attached with the POST request.
     * @param baseURL     attached with the POST request.
     */
    public RestPostRequest(final JSONObject requestBody, final String baseURL) {
        // Uses the body variant of the default headers because this request carries a body. The
        // body may be null, and then RestManager leaves the handler's requestBody unset.
        this(RestUtils.getDefaultHeadersForBody(), requestBody, baseURL);
    }
}
