package com.ixroto.kandy.api.services.addressbook;

/**
 * Adds the contact id and type to the contact view inherited from ContactInfo.
 */
public interface ContactDetails extends ContactInfo, PersonalContact, com.ixroto.kandy.api.services.a.StoredContact {
    String getContactType();
    String getContactId();

    /** The contact id. */
    @Override
    default String d() {
        return getContactId();
    }

    /** The contact type. */
    @Override
    default String e() {
        return getContactType();
    }
}
