package com.ixroto.mobile.core.restmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains method handling HTTP parameters.
 */
public class RestRequestHttpParameters {

    /**
     * params List.
     */
    private List<RestParameter> params = new ArrayList<RestParameter>();

    /**
     * Constructor of RestRequestHttpParameters.
     */
    public RestRequestHttpParameters() {
    }

    /**
     * Sets a parameter and its value.
     *
     * @param key   RestParameter key
     * @param value RestParameter value
     */
    public void addHttpParameter(final String key, final String value) {
        // Appends without checking the key, so duplicate keys are kept in insertion order.
        params.add(new RestParameter(key, value));
    }


    /**
     * Returns the HTTP parameters.
     *
     * @return The HTTP parameters
     */
    public List<RestParameter> getParams() {
        // Returns the live list, so changes made through it change these parameters.
        return params;
    }
}
