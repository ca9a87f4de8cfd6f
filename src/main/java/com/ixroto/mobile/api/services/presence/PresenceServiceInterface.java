/*
 * Results go to the PresenceApplicationListener set here: retrievePresence ends in
 * retrieveSucceeded or retrieveFailed, while startWatch and stopWatch end in their own pairs,
 * which repeat the user list.
 */
package com.ixroto.mobile.api.services.presence;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.exception.MobileException;

import java.util.List;

/**
 * Own presence and the presence of other users.
 */
public interface PresenceServiceInterface {
    void setPresenceApplicationListener(PresenceApplicationListener listener);

    /**
     * May throw MobileException instead of reporting a failure to the listener.
     */
    void changePresenceStatus(Constants.PresenceStates newPresenceState, String note) throws MobileException;

    void retrievePresence(String userNameCgUid);

    void retrievePresence(List<String> userNameCgUids);

    void startWatch(List<String> userNameCgUids);

    void stopWatch(List<String> userNameCgUids);
}
