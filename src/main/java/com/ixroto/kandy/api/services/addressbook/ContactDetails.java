package com.ixroto.kandy.api.services.addressbook;

/**
 * Adds name fields to the contact view inherited from ContactInfo.
 */
public interface ContactDetails extends ContactInfo {
    String getDisplayName();
    String getFirstName();
}
