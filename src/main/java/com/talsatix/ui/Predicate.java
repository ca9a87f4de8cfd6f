/*
 * Single-method test that reports whether a value of type T matches.
 */
package com.talsatix.ui;

public interface Predicate<T> {
    boolean test(T t);
}
