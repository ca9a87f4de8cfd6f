package com.ixroto.mobile.api.services.presence;

import com.ixroto.mobile.api.utilities.Constants;

/**
 * Presence of one watched contact.
 */
public interface PresenceInterface {
    String getContactName();

    Constants.PresenceStates getState();
}
