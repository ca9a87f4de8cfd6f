package com.ixroto.kandy.api.services.profile;

/** Result of a user profile request. */
public interface h {
    void a(g userProfileParams);

    void a(int errorCode, String reason);
}
