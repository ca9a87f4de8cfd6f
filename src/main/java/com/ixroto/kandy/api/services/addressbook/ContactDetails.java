package com.ixroto.kandy.api.services.addressbook;

/**
 * Adds name fields to the contact view inherited from ContactInfo.
 */
public interface ContactDetails extends ContactInfo, PersonalContact, com.ixroto.kandy.api.services.a.StoredContact {
    String getDisplayName();
    String getFirstName();

    /** The contact id (getFirstName holds it). */
    @Override
    default String d() {
        return getFirstName();
    }

    /** The contact type (getDisplayName holds it). */
    @Override
    default String e() {
        return getDisplayName();
    }
}
