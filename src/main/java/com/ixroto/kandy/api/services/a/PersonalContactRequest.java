package com.ixroto.kandy.api.services.a;

/** A personal contact to store, as the app fills it in. */
public class PersonalContactRequest extends com.ixroto.kandy.api.services.addressbook.ContactQueryRequest {
    /** The display name. */
    public void a(String displayName) {
        setDisplayName(displayName);
    }

    /** The contact type. */
    public void b(String contactType) {
        setContactType(contactType);
    }

    /** Adds a phone number. */
    public void a(com.ixroto.kandy.api.services.addressbook.LabeledAddress phone) {
        addPhone(phone);
    }

    /** The user's server identifier. */
    public void a(com.ixroto.kandy.api.services.calls.UserAddress user) {
        setServerIdentifier(com.ixroto.kandy.api.ApiAdapters.uri(user));
    }
}
