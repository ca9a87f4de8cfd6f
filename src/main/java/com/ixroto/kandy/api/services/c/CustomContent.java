package com.ixroto.kandy.api.services.c;

/** A custom message as the app reads it (MessageWithProperties). */
public interface CustomContent {
    java.util.Map<String, String> getProperties();

    /** The custom properties. */
    default java.util.Map<String, String> b() {
        return getProperties();
    }
}
