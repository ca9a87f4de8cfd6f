package com.ixroto.kandy.api.services.profile;

/** Result of a user profile list request as the app writes it. */
public abstract class ProfileListResultCallback extends UserProfileListCallback {
    public abstract void a(java.util.List<UserProfileInfo> userProfiles);

    public abstract void a(int errorCode, String reason);

    @Override
    public void onUserProfilesReceived(java.util.List<UserProfileParams> results) {
        a(results == null ? null : new java.util.ArrayList<UserProfileInfo>(results));
    }

    @Override
    public void handleEvent(int errorCode, String reason) {
        a(errorCode, reason);
    }
}
