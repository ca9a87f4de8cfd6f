/*
 * Receives either a UserDetails result or a response code with error text.
 */
package com.ixroto.kandy.api.call;

public interface UserDetailsListener {
    void a(com.ixroto.kandy.api.services.events.UserDetails userDetails);
    void a(int responseCode, String error);
}
