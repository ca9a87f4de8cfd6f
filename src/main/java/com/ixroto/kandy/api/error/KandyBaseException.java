package com.ixroto.kandy.api.error;

/** The SDK's illegal argument exception as the app catches it; an SdkException. KandyException is one. */
public class KandyBaseException extends com.ixroto.kandy.api.d.SdkException {
    public KandyBaseException(String message) {
        super(message);
    }
}
