/*
 * Value holder for one contact's name and presence state; both fields are null until their setters
 * are called.
 */
package com.ixroto.mobile.impl.services.presence;

import com.ixroto.mobile.api.services.presence.PresenceInterface;
import com.ixroto.mobile.api.utilities.Constants;

/**
 * Presence of one contact, filled from a presenceWatcher notification.
 */
public class Presence implements PresenceInterface {

    private String contactName;
    /**
     * getState returns null until setState has been called.
     */
    private Constants.PresenceStates state;

    @Override
    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    @Override
    public Constants.PresenceStates getState() {
        return state;
    }

    public void setState(Constants.PresenceStates state) {
        this.state = state;
    }
}
