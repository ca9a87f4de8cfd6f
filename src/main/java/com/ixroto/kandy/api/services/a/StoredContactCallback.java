/*
 * Adapts the ContactSearchCallback hooks to two abstract a methods. onResult hands the
 * ContactDetails on as a StoredContact, and handleEvent passes the response code and error text
 * through unchanged.
 */
package com.ixroto.kandy.api.services.a;

/** The stored personal contact as the app takes it. */
public abstract class StoredContactCallback extends com.ixroto.kandy.api.services.addressbook.ContactSearchCallback {
    public abstract void a(StoredContact contactDetails);

    public abstract void a(int responseCode, String err);

    @Override
    public void onResult(com.ixroto.kandy.api.services.addressbook.ContactDetails contactDetails) {
        // This compiles only because ContactDetails is a StoredContact, and the same object is
        // passed on.
        a(contactDetails);
    }

    @Override
    public void handleEvent(int responseCode, String err) {
        a(responseCode, err);
    }
}
