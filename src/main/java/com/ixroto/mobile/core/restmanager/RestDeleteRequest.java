/*
 * Builds an HTTP DELETE request with no body, using either the caller's headers or RestUtils
 * default headers.
 */
package com.ixroto.mobile.core.restmanager;

public class RestDeleteRequest extends RestRequest {
    public RestDeleteRequest(final RestHeader header, final String baseURL) {
        // The body is null, so getBody on a DELETE request returns null.
        super(RestRequest.DELETE, baseURL, header, null);
    }

    public RestDeleteRequest(final String baseURL) {
        this(RestUtils.getDefaultHeaders(), baseURL);
    }
}
