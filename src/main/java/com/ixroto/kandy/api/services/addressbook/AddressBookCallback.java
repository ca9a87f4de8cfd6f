/*
 * Maps the public AddressBook API, whose operations are all overloads named a and are told apart
 * only by parameter types, onto seven named abstract operations. Each default override passes its
 * listener straight to one of them. The two overloads that take lists first turn UserAddress lists
 * into UserUri lists through ApiAdapters.uris.
 */
package com.ixroto.kandy.api.services.addressbook;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.VoidCallback;

import java.util.List;

public interface AddressBookCallback extends com.ixroto.kandy.api.KandySdk.AddressBook {
    // contact list

    void fetchContactList(ContactListCallback cb);
    void fetchCallLog(CallLogCallback cb);

    // contacts

    void fetchContacts(ContactsCallback cb);

    void searchByQuery(ContactQueryRequest query, ContactSearchCallback cb);

    void lookupContact(String phoneNumber, VoidCallback cb);

    void mergeContacts(List<UserUri> deleteSet, DuplicateContactsCallback cb);

    void deleteContacts(List<UserUri> listLinkedUserUri, VoidCallback cb);

    @Override
    default void a(DirectoryCallback listener) {
        // The DirectoryCallback is passed where a ContactListCallback is expected, so it must be a
        // ContactListCallback subtype.
        fetchContactList(listener);
    }

    @Override
    default void a(BlockedContactsCallback listener) {
        fetchCallLog(listener);
    }

    @Override
    default void a(PersonalContactsCallback listener) {
        fetchContacts(listener);
    }

    @Override
    default void a(com.ixroto.kandy.api.services.a.PersonalContactRequest request, com.ixroto.kandy.api.services.a.StoredContactCallback listener) {
        searchByQuery(request, listener);
    }

    @Override
    default void a(String contactId, VoidCallback listener) {
        lookupContact(contactId, listener);
    }

    /**
     * Differs from the next overload only in the listener type; an UnblockResultCallback selects
     * mergeContacts and a VoidCallback selects deleteContacts.
     */
    @Override
    default void a(java.util.ArrayList<com.ixroto.kandy.api.services.calls.UserAddress> users, UnblockResultCallback listener) {
        mergeContacts(com.ixroto.kandy.api.ApiAdapters.uris(users), listener);
    }

    @Override
    default void a(java.util.ArrayList<com.ixroto.kandy.api.services.calls.UserAddress> users, VoidCallback listener) {
        deleteContacts(com.ixroto.kandy.api.ApiAdapters.uris(users), listener);
    }
}
