package com.ixroto.kandy.api.services.profile;

/** Result of a user profile request as the app writes it. */
public abstract class UserProfileResultCallback extends UserProfileCallback {
    public abstract void a(UserProfileInfo userProfileParams);

    public abstract void a(int errorCode, String reason);

    @Override
    public void onUserProfileReceived(UserProfileParams userProfileParams) {
        a(userProfileParams);
    }

    @Override
    public void handleEvent(int errorCode, String reason) {
        a(errorCode, reason);
    }
}
