package com.ixroto.kandy.api.d;

public class e extends Exception {
    public e(String message) {
        super(message);
    }
}
