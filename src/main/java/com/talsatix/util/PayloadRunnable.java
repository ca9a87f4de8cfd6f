package com.talsatix.util;

/**
 * Helper class to extend simple generic Runnable with Payload.
 */
public abstract class PayloadRunnable<T> implements Runnable {

    /**
     * Subclasses implement run() and read the value passed to the constructor from here.
     */
    protected T payload;

    public PayloadRunnable(T payload) {
        this.payload = payload;
    }
}
