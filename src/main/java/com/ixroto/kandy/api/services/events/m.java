/*
 * Interface m declares one method, c, which takes an access token string.
 */
package com.ixroto.kandy.api.services.events;

public interface m {
    void c(String accessToken);
}
