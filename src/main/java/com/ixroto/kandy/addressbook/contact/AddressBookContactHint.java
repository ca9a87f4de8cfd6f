/*
 * Extends the contact with a HintType tag, UNKNOWN or COMMUNITY, that is set at construction and
 * appears only in toString.
 */
package com.ixroto.kandy.addressbook.contact;

import com.ixroto.kandy.api.services.addressbook.LabeledAddress;

public final class AddressBookContactHint extends AddressBookContact
{
    public enum HintType
    {
        UNKNOWN, COMMUNITY
    };

    private HintType hintType;

    public AddressBookContactHint(String userId, String user, String fullUserId, String domainName, String firstName, String lastName, LabeledAddress primary, HintType hintType)
    {
        super( userId, user, fullUserId, domainName, firstName, lastName,primary );
        this.hintType = hintType;
    }

    @Override
    public final String toString() 
    {
        // Wraps the parent's dump, so the output nests one bracketed block inside another.
        return "KandyAddressBookContactHint [mHintType=" + hintType + ", " + super.toString() + "]";
    }
}
