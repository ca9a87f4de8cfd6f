package com.ixroto.kandy.api.services.profile;

import com.ixroto.kandy.api.services.events.EventHandler;

/**
 * Receives a single profile, as used by fetchUserProfile and subscribeUserProfile.
 */
public abstract class UserProfileCallback extends EventHandler {
    public abstract void onUserProfileReceived(UserProfileParams userProfileParams);
}
