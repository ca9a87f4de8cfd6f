package com.ixroto.mobile.core.restmanager;

import org.json.JSONObject;

/**
 * This class is to send the request to the remote end.
 */
public abstract class RestRequest {

    /**
     * Represents POST method.
     */
    public static final String POST = "POST";
    /**
     * Represents GET method.
     */
    public static final String GET = "GET";
    /**
     * Represents PUT method.
     */
    public static final String PUT = "PUT";
    /**
     * Represents DELETE method.
     */
    public static final String DELETE = "DELETE";
    /**
     * String TAG used for Log.
     */
    private static final String TAG = "RestRequest";
    /**
     * This attribute contains the method of the REST message.
     */
    private String method;
    /**
     * This attribute contains the url of the REST message.
     */
    private String url;
    /**
     * This attribute contains the body HTTP body attached to the REST message.
     */
    private JSONObject body;
    /**
     * This attribute contains the header.
     */
    private RestHeader header;
    /**
     * This attribute contains the handler for the response received from the
     * server side.
     */
    private RestResponseHandler responseHandler;

    /**
     * Handle the REST Request method.
     * @param method HTTP method of the request.
     * @param baseURL attached with the request.
     * @param header attached with the request.
     * @param body attached with the request
     */
    protected RestRequest(final String method, final String baseURL, final RestHeader header,
        final JSONObject body) {
        // The header and body are stored by reference, not copied, so changes to them before
        // sending show up in the request.
        this.method = method;
        this.url = baseURL;
        this.header = header;
        this.body = body;
    }

    /**
     * Returns all header items.
     *
     * @return headers array of RestParameter items
     */
    public RestParameter[] getAllHeaders() {

        // A null header gives an empty array, so callers such as the request log never get null.
        if (header == null) {
            return new RestParameter[0];
        } else {
            // The array is sized to the list, so toArray fills it and returns that same array.
            final RestParameter[] headers = new RestParameter[header.getMessageHeader().size()];
            return header.getMessageHeader().toArray(headers);
        }
    }

    /**
     * Gets the REST message body.
     *
     * @return the body
     */
    public JSONObject getBody() {
        return this.body;
    }

    /**
     * Gets the mobile REST message header.
     *
     * @return the header
     */
    public RestHeader getHeader() {
        return this.header;
    }

    /**
     * Gets the mobile REST message method.
     *
     * @return the method
     */
    public String getMethod() {
        return this.method;
    }

    /**
     * This method returns response handler to handle the response.
     *
     * @return Response Handler
     */
    RestResponseHandler getResponseHandler() {
        // Package-private, so only classes in this package attach or read the handler.
        return this.responseHandler;
    }

    /**
     * Gets the mobile REST message url.
     *
     * @return the url
     */
    public String getURL() {
        // For a GET this already includes the query built at construction.
        return this.url;
    }

    /**
     * This method registers response handler to handle the response.
     *
     * @param responseHandler reference
     */
    void setResponseHandler(final RestResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

}
