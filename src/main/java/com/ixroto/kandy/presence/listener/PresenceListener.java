package com.ixroto.kandy.presence.listener;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.dates.DateListCallback;

import java.util.ArrayList;

/**
 * Interface for the presence of a list of users.
 */
public interface PresenceListener {

    /**
     * Handles the presence of the given users; the result goes to the given callback.
     *
     * @param users        list of users whose presence is wanted.
     * @param listCallback the callback which gets the presence result.
     */
    void onUsersPresence(ArrayList<UserUri> users, DateListCallback listCallback);
}
