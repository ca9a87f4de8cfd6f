package com.ixroto.mobile.core.restmanager;

/**
 * This class contains the response send by the server calls.
 */
public class RestResponse {
    /**
     * Represents the response code.
     */
    private int responseCode;
    /**
     * Represents the reason phrase.
     */
    private String reasonPhrase;
    /**
     * Represents the Response header.
     */
    private RestHeader responseHeader;
    /**
     * Represents the response body.
     */
    private String responseBody;


    /**
     * Gets the REST message reason phrase.
     *
     * @return the reasonPhrase
     */
    public String getReasonPhrase() {
        // Null until setReasonPhrase is called.
        return reasonPhrase;
    }


    /**
     * Returns body of HTTP response.
     *
     * @return the responseBody
     */
    public String getResponseBody() {
        return responseBody;
    }

    /**
     * Returns HTTP response code.
     *
     * @return code
     */
    public int getResponseCode() {
        // Stays 0 until setResponseCode is called, since that is the int default, so 0 means no
        // code was set.
        return responseCode;
    }

    /**
     * Returns HTTP response header.
     *
     * @return the headers
     */
    public RestHeader getResponseHeader() {
        return responseHeader;
    }

    /**
     * Sets the ResponseReasonPhrase.
     *
     * @param responseReasonPhrase response reason phrase
     */
    public void setReasonPhrase(final String responseReasonPhrase) {
        this.reasonPhrase = responseReasonPhrase;
    }

    /**
     * Sets the ResponseBody.
     *
     * @param responseBody response body
     */
    public void setResponseBody(final String responseBody) {
        this.responseBody = responseBody;
    }

    /**
     * Sets the ResponseCode.
     *
     * @param responseCode response code
     */
    public void setResponseCode(final int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Sets the ResponseHeader.
     *
     * @param responseHeader response header
     */
    public void setResponseHeader(final RestHeader responseHeader) {
        this.responseHeader = responseHeader;
    }

    @Override
    public String toString() {
        // Includes the whole body. RestHeader does not override toString, so the header prints in
        // Object's default form.
        return "RestResponse [responseCode=" + responseCode + ", reasonPhrase="
                + reasonPhrase + ", responseHeader=" + responseHeader
                + ", responseBody=" + responseBody + "]";
    }

}
