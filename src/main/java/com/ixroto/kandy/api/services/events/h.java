/*
 * Listener that takes either a minimum supported app version string or a response code and error.
 */
package com.ixroto.kandy.api.services.events;

public interface h {
    void a(String minSupportedAppVersion);
    void a(int responseCode, String err);
}
