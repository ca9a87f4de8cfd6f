/*
 * Holds one address book entry: identity fields and first, last and primary address are fixed by
 * the constructor, while presence, extra numbers and metadata are attached afterwards through
 * setters and stay null until then. AddressBookContactParams reads the getters to build upload
 * JSON, and toString gives a one-line debug dump of every field.
 */
package com.ixroto.kandy.addressbook.contact;

import com.ixroto.kandy.api.services.addressbook.LabeledAddress;
import com.ixroto.kandy.api.services.profile.UserProfileParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddressBookContact {

    /**
     * Filled from the constructor's userId argument; like user and domainName it has no getter and
     * is read only by toString.
     */
    private String contactId;

    private String user;

    private String fullUserId;

    private String domainName;

    private String firstName;

    private String lastName;

    private LabeledAddress primary;

    /**
     * Presence, numbers and metaData are null until their setters run, so callers must check
     * before use.
     */
    private UserProfileParams presence;

    private List<LabeledAddress> numbers;

    private JSONObject metaData;

    /**
     * The first argument is stored as contactId; the other six map to the fields of the same name.
     */
    public AddressBookContact(String userId, String user, String fullUserId, String domainName, String firstName, String lastName, LabeledAddress primary) {
        this.contactId = userId;
        this.user = user;
        this.fullUserId = fullUserId;
        this.domainName = domainName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.primary = primary;
    }

    public final String getFullUserId() {
        return fullUserId;
    }

    public final void setPresence(UserProfileParams presence) {
        this.presence = presence;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getNumbers and
     * in uploads built from this contact.
     */
    public final void setNumbers(ArrayList<LabeledAddress> localNumbersList) {
        this.numbers = localNumbersList;
    }

    public final void setMetaData(JSONObject metadataJson)
    {
        this.metaData = metadataJson;
    }

    public final String getFirstName() {
        return firstName;
    }

    public final String getLastName() {
        return lastName;
    }

    public final LabeledAddress getPrimary() {
        return primary;
    }

    public final UserProfileParams getPresence() {
        return presence;
    }

    public final List<LabeledAddress> getNumbers() {
        return numbers;
    }

    public final JSONObject getMetaData() {
        return metaData;
    }

    /**
     * Presence text is added only when presence is set, and it is joined straight after the
     * numbers with no label or separator; with no presence the numbers are followed directly by "
     * , mMetaData=".
     */
    @Override
    public String toString() {
        String presenceText = "";
        if(presence != null)
        {
             presenceText =  presence.toString();
        }
        return "KandyAddressBookContact [mContactID=" + contactId + ", mUser="
                + user + ", mFullUserID=" + fullUserId + ", mDomainName="
                + domainName + ", mFirstName=" + firstName + ", mLastName="
                + lastName + ", mPrimary=" + primary + ", mNumbers=" + numbers + presenceText+ " , mMetaData="
                + metaData + "]";
    }

}
