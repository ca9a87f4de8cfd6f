/*
 * Log receiver taking a level, tag and message, with an overload that adds a Throwable.
 */
package com.ixroto.kandy.api.d;

public interface LogListener {
    void a(int level, String tag, String message);
    void a(int level, String tag, String message, Throwable throwable);
}
