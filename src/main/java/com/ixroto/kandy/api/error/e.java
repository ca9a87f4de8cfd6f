package com.ixroto.kandy.api.error;

/** The SDK's illegal argument exception as the app catches it; a d.e. KandyException is one. */
public class e extends com.ixroto.kandy.api.d.e {
    public e(String message) {
        super(message);
    }
}
