package com.ixroto.kandy.api.d;

/** The SDK's exception (KandyException); the app also catches it as error.e. */
public class e extends com.ixroto.kandy.api.error.e {
    public e(String message) {
        super(message);
    }
}
