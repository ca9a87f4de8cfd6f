package com.ixroto.mobile.core.restmanager;

import org.json.JSONObject;

/**
 * This class contains method to instantiate different HTTP request types.
 */
public class RestRequestFactory {

    /**
     * Preset RestDeleteRequest object.
     */
    private static RestDeleteRequest restDeleteRequest;

    /**
     * Preset RestGetRequest object.
     */
    private static RestGetRequest restGetRequest;

    /**
     * Preset RestPostRequest object.
     */
    private static RestPostRequest restPostRequest;

    /**
     * Preset RestPutRequest object.
     */
    private static RestPutRequest restPutRequest;

    /**
     * Preset RestRequestHttpParameters object.
     */
    private static RestRequestHttpParameters restRequestHttpParameters;

    /**
     * Last returned RestDeleteRequest object.
     */
    private static RestDeleteRequest tmpRestDeleteRequest;

    /**
     * Last returned RestGetRequest object.
     */
    private static RestGetRequest tmpRestGetRequest;

    /**
     * Last returned RestPostRequest object.
     */
    private static RestPostRequest tmpRestPostRequest;

    /**
     * Last returned RestPutRequest object.
     */
    private static RestPutRequest tmpRestPutRequest;

    /**
     * Last returned RestRequestHttpParameters object.
     */
    private static RestRequestHttpParameters tmpRestRequestHttpParameters;

    /**
     * Creates RestDeleteRequest
     * @return RestDeleteRequest instance
     */
    public static RestDeleteRequest createRestDeleteRequest(final String baseURL) {
        // A preset from setRestDeleteRequest is returned once and baseURL is ignored. The slot is
        // then cleared, so later calls build new requests from their arguments.
        if (restDeleteRequest == null) {
            //create the default rest delete request
            restDeleteRequest = new RestDeleteRequest(baseURL);
        }
        tmpRestDeleteRequest = restDeleteRequest;
        restDeleteRequest = null;
        return tmpRestDeleteRequest;
    }

    /**
     * Creates RestGetRequest
     * @return RestGetRequest instance
     */
    public static RestGetRequest createRestGetRequest(
            final RestRequestHttpParameters restRequestHttpParams,
            final String baseURL) {
        // A preset GET request is returned once, ignoring both restRequestHttpParams and baseURL.
        // After that, each call builds a new request.
        if (restGetRequest == null) {
            //create the default rest get request
            restGetRequest = new RestGetRequest(restRequestHttpParams,  baseURL);
        }
        tmpRestGetRequest = restGetRequest;
        restGetRequest = null;
        return tmpRestGetRequest;
    }

    /**
     * Creates RestPostRequest
     * @return RestPostRequest instance
     */
    public static RestPostRequest createRestPostRequest(final JSONObject requestBody,
                                                        final String  baseURL) {
        // A preset POST request is returned once, ignoring requestBody and baseURL.
        if (restPostRequest == null) {
            //create the default rest post request
            restPostRequest = new RestPostRequest(requestBody, baseURL);
        }
        tmpRestPostRequest = restPostRequest;
        restPostRequest = null;
        return tmpRestPostRequest;
    }

    /**
     * Creates RestPutRequest
     * @return RestPutRequest instance
     */
    public static RestPutRequest createRestPutRequest(
            final JSONObject requestBody,
            final String baseURL) {
        // A preset PUT request is returned once, ignoring requestBody and baseURL.
        if (restPutRequest == null) {
            //create the default rest put request
            restPutRequest = new RestPutRequest(requestBody, baseURL);
        }
        tmpRestPutRequest = restPutRequest;
        restPutRequest = null;
        return tmpRestPutRequest;
    }

    /**
     * Creates RestRequestHttpParameters
     * @return RestRequestHttpParameters instance
     */
    public static RestRequestHttpParameters createRestRequestHttpParameters() {
        // This class never sets this slot, so it is null on entry and every call returns a new
        // parameters object.
        if (restRequestHttpParameters == null) {
            //create the default http parameters
            restRequestHttpParameters = new RestRequestHttpParameters();
        }
        tmpRestRequestHttpParameters = restRequestHttpParameters;
        restRequestHttpParameters = null;
        return tmpRestRequestHttpParameters;
    }

    /**
     * Sets the rest delete requests.
     */
    public static void setRestDeleteRequest(final RestDeleteRequest restDeleteRequest) {
        // The preset applies to the next createRestDeleteRequest call only. That call returns it
        // and clears it.
        RestRequestFactory.restDeleteRequest = restDeleteRequest;
    }

    /**
     * Sets the rest get requests.
     */
    public static void setRestGetRequest(final RestGetRequest restGetRequest) {
        RestRequestFactory.restGetRequest = restGetRequest;
    }

    /**
     * Sets the rest post requests.
     */
    public static void setRestPostRequest(final RestPostRequest restPostRequest) {
        RestRequestFactory.restPostRequest = restPostRequest;
    }

    /**
     * Sets the rest put requests.
     */
    public static void setRestPutRequest(final RestPutRequest restPutRequest) {
        RestRequestFactory.restPutRequest = restPutRequest;
    }


}
