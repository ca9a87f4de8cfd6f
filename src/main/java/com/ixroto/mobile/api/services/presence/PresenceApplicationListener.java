package com.ixroto.mobile.api.services.presence;

import com.ixroto.mobile.api.utilities.MobileError;

import java.util.List;

/**
 * Receives presence changes of watched contacts and the results of presence requests.
 */
public interface PresenceApplicationListener {
    void onPresenceStateChanged(PresenceInterface presence);

    void retrieveSucceeded();

    void retrieveFailed(MobileError error);

    void startWatchSucceeded(List<String> users);

    void startWatchFailed(MobileError error, List<String> users);

    void stopWatchSucceeded(List<String> users);

    void stopWatchFailed(MobileError error, List<String> users);
}
