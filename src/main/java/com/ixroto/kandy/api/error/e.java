package com.ixroto.kandy.api.error;

public class e extends Exception {
    public e(String message) {
        super(message);
    }
}
