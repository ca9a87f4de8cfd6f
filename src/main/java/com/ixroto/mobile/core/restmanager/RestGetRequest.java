package com.ixroto.mobile.core.restmanager;

/**
 * This class contains method to handle the GET Http request.
 */
public class RestGetRequest extends RestRequest {
    /**
     * Object to http request parameters.
     */
    private RestRequestHttpParameters httpParameters;

    /**
     * Creating request to send GET message.
     *
     * @param requestParameters object to RestRequestHttpParameters
     * @param header            object to RestHeader
     * @param url               url
     */
    public RestGetRequest(final RestRequestHttpParameters requestParameters, final RestHeader header, final String url) {
        // The parameters are folded into the URL string once, here. Parameters added to
        // requestParameters later do not change this request's URL.
        super(RestRequest.GET, RestUtils.createGetRequestURL(url, requestParameters), header, null);
        // Kept only so getHttpParameters can return it. A GET sends no body.
        this.httpParameters = requestParameters;
    }


    /**
     * Creating request to send GET message.
     *
     * @param requestParameters object to RestRequestHttpParameters
     * @param baseURL           url
     */
    public RestGetRequest(final RestRequestHttpParameters requestParameters, final String baseURL) {
        this(requestParameters, RestUtils.getDefaultHeaders(), baseURL);
    }

    /**
     * Method to get httpparameters
     *
     * @return httpparameters
     */
    public RestRequestHttpParameters getHttpParameters() {
        return httpParameters;
    }

}
