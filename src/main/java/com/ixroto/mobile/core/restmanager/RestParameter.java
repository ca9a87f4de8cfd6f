package com.ixroto.mobile.core.restmanager;

/**
 * One name/value pair of a request header or query string.
 */
public class RestParameter {

    private final String name;
    private final String value;

    public RestParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
