package com.ixroto.mobile.core.restmanager;

import org.json.JSONObject;

/**
 * This class contains method to handle the PUT Http request.
 */
public class RestPutRequest extends RestRequest {

    /**
     * @param header   attached with the PUT request.
     * @param body     attached with the PUT request.
     * @param baseURL attached with the PUT request.
     */
    public RestPutRequest(final RestHeader header, final JSONObject body, final String baseURL) {
        super(RestRequest.PUT, baseURL, header, body);
    }

    /**
     * @param body     attached with the PUT request.
     * @param baseURL attached with the PUT request.
     */
    public RestPutRequest(final JSONObject body, final String baseURL) {
        // Uses the body variant of the default headers because a PUT carries a body. A null body
        // leaves the handler's requestBody unset.
        this(RestUtils.getDefaultHeadersForBody(), body, baseURL);
    }
}
