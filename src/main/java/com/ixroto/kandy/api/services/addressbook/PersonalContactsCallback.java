/*
 * Adapts the ContactsCallback hooks to two abstract a methods, and handleEvent passes the response
 * code and error text straight through.
 */
package com.ixroto.kandy.api.services.addressbook;

/** The personal address book as the app takes it. */
public abstract class PersonalContactsCallback extends ContactsCallback {
    public abstract void a(java.util.List<PersonalContact> allContacts);

    public abstract void a(int responseCode, String err);

    @Override
    public void onContactsFetched(java.util.List<ContactDetails> contacts) {
        // A new ArrayList retypes the ContactDetails elements as PersonalContact, and a null list
        // stays null instead of becoming empty.
        a(contacts == null ? null : new java.util.ArrayList<PersonalContact>(contacts));
    }

    @Override
    public void handleEvent(int responseCode, String err) {
        a(responseCode, err);
    }
}
