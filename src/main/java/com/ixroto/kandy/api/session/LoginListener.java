/*
 * Reports a login outcome through a() or a(responseCode, text).
 */
package com.ixroto.kandy.api.session;

public interface LoginListener {
    void a();
    void a(int responseCode, String text);
}
