package com.ixroto.kandy.api.services.j;

/** Result of a user profile request as the app writes it. */
public abstract class ProfileResultCallback extends com.ixroto.kandy.api.services.profile.UserProfileCallback {
    public abstract void a(g profile);

    public abstract void a(int code, String error);

    @Override
    public void onUserProfileReceived(com.ixroto.kandy.api.services.profile.UserProfileParams profile) {
        a(profile);
    }

    @Override
    public void handleEvent(int code, String error) {
        a(code, error);
    }
}
