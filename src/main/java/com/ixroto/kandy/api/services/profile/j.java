package com.ixroto.kandy.api.services.profile;

/** Result of a user profile list request. */
public abstract class j {
    public abstract void a(java.util.List<g> userProfiles);

    public abstract void a(int errorCode, String reason);
}
