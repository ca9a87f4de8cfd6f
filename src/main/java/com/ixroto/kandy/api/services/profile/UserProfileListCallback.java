package com.ixroto.kandy.api.services.profile;

import com.ixroto.kandy.api.services.events.EventHandler;

import java.util.List;

/**
 * Receives the profiles requested through fetchProfilesForUsers as one list.
 */
public abstract class UserProfileListCallback extends EventHandler {
    public abstract void onUserProfilesReceived(List<UserProfileParams> results);
}
