/*
 * Callback pair: one method takes a c result, the other a response code and error text.
 */
package com.ixroto.kandy.api.services.b;

public interface e {
    void a(com.ixroto.kandy.api.services.b.c strings);
    void a(int responseCode, String err);
}
