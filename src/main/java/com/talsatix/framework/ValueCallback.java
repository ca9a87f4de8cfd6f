package com.talsatix.framework;

/**
 * A utility callback class
 *
 * @param <T>
 * @hide
 */
public interface ValueCallback<T> {
    /**
     * Receives a holder whose value may be read or replaced.
     */
    void deliver(ValueHolder<T> holder);
}
