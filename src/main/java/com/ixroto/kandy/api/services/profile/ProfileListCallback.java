/*
 * An abstract event handler that receives an ArrayList of ProfileKey results in one call.
 */
package com.ixroto.kandy.api.services.profile;

import com.ixroto.kandy.api.services.events.EventHandler;

import java.util.ArrayList;

public abstract class ProfileListCallback extends EventHandler {
    public abstract void onProfilesReceived(ArrayList<ProfileKey> results);
}
