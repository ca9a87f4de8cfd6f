/*
 * Holds the data for one account: a list of typed attributes, a list of device entries, a domain
 * and subscriber id, a nickname, an active flag and a ContactDTO. The setters store the given
 * lists as they are. The lookups scan those lists: getFamilyName searches attributes by type and
 * findEntry searches entries by contact id. getKey joins domain and subscriber id into one string
 * key.
 */
package com.talsatix.contacts;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.dto.ContactDTO;

import java.util.ArrayList;

/**
 * The contact information POJO for storing user data
 */
public final class ContactInfo {
    private ArrayList<ContactAttribute> attributes;
    private String domain;
    private String subscriberId;
    private String nickname;
    private boolean active;
    private ArrayList<AlienContactDevice> entries;
    private ContactDTO userType;

    public final ContactDTO getUserType() {
        return userType;
    }

    public final void setUserType(ContactDTO value) {
        userType = value;
    }

    public final ArrayList<ContactAttribute> getAttributes() {
        return attributes;
    }

    public final void setAttributes(ArrayList<ContactAttribute> attrs) {
        attributes = attrs;
    }

    public final ArrayList<AlienContactDevice> getEntries() {
        return entries;
    }

    public final void setEntries(ArrayList<AlienContactDevice> entries) {
        this.entries = entries;
    }

    /**
     * Returns the value of the first attribute whose type is "family", or "" when there is none.
     * attributes must be set before this is called, because it is dereferenced without a null
     * check.
     */
    public final String getFamilyName() {
        for (Object attr : attributes.toArray(new ContactAttribute[attributes.size()])) {
            ContactAttribute contactAttribute = (ContactAttribute) attr;
            if (contactAttribute.getType().equals("family")) {
                return contactAttribute.getValue();
            }
        }

        return "";
    }

    @Nullable
    public final AlienContactDevice findEntry(String entryContactId) {
        // A null entries list gives null instead of failing. Otherwise the first device whose
        // contactId equals entryContactId is returned, or null when none matches.
        if (entries != null) {
            Object[] devices = entries.toArray(new AlienContactDevice[entries.size()]);
            int count = devices.length;

            for (int i = 0; i < count; ++i) {
                Object currDevice = devices[i];
                AlienContactDevice device = (AlienContactDevice) currDevice;
                if (device.contactId.equals(entryContactId)) {
                    return device;
                }
            }
        }

        return null;
    }

    @NonNull
    public final String getKey() {
        // Joins the two fields with a slash, e.g. domain "home" and subscriberId "42" give
        // "home/42". An unset field appears as "null" through string concatenation.
        return domain + "/" + subscriberId;
    }

    public final void setDomain(String value) {
        domain = value;
    }

    public final void setSubscriberId(String value) {
        subscriberId = value;
    }

    public final void setNickname(String value) {
        nickname = value;
    }

    public final String getNickname() {
        return nickname;
    }

    public final void setActive(boolean value) {
        active = value;
    }

    public final boolean isActive() {
        return active;
    }
}
