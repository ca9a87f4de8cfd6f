/*
 * Listener that takes a code length on success, or a response code and error message.
 */
package com.ixroto.kandy.api.services.events;

public interface ValidationRequestListener {
    void a(int codeLength);
    void a(int responseCode, String err);
}
