package com.ixroto.kandy.communication;

/**
 * An HTTP request built from a base URL and a resource URL.
 */
public final class HttpRequest extends HttpClientWrapper {

    public HttpRequest() {
        super();
    }

    /**
     * buildRequest uses this constructor, passing the query string as part of resourceURL.
     */
    public HttpRequest(String baseURL, String resourceURL) {
        super(baseURL, resourceURL);
    }
}
