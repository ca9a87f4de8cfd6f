package com.ixroto.mobile.core.restmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains methods handling the HTTP headers.
 */
public class RestHeader {

    /**
     * The list contains the list of headers in REST message.
     */
    private List<RestParameter> messageHeader = new ArrayList<RestParameter>();

    /**
     * Constructor of RestHeader.
     */
    public RestHeader() {
    }


    /**
     * Add to the header name/value pair.
     *
     * @param name  key
     * @param value value
     */
    public void addHeaderItem(final String name, final String value) {
        // Appends without checking the name, so one header name can occur more than once, in
        // insertion order.
        messageHeader.add(new RestParameter(name, value));
    }


    /**
     * Returns the headers.
     *
     * @return headers list of RestParameter item.
     */
    public List<RestParameter> getMessageHeader() {
        // Returns the live list, so changes made through it change this header.
        return messageHeader;
    }
}
