/*
 * Reports a logout outcome through a() or a(responseCode, text).
 */
package com.ixroto.kandy.api.session;

public interface LogoutListener {
    void a();
    void a(int responseCode, String text);
}
