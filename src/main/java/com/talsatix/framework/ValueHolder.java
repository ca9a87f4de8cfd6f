package com.talsatix.framework;

/**
 * A simple utility holder for providing value to be populated into a singular container
 *
 * @param <T>
 * @hide
 */
public final class ValueHolder<T> {
    /**
     * Public and mutable, so whoever receives the holder can read or replace it.
     */
    public T value;
}
