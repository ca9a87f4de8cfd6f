package com.ixroto.kandy.api.services.addressbook;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.VoidCallback;

import java.util.List;

/**
 * Every method returns void, so results and failures reach the caller only through the callback
 * argument.
 */
public interface AddressBookCallback {
    // contact list

    void fetchContactList(ContactListCallback cb);
    void fetchCallLog(CallLogCallback cb);

    // contacts

    void fetchContacts(ContactsCallback cb);

    void searchByQuery(ContactQueryRequest query, ContactSearchCallback cb);

    void lookupContact(String phoneNumber, VoidCallback cb);

    void mergeContacts(List<UserUri> deleteSet, DuplicateContactsCallback cb);

    void deleteContacts(List<UserUri> listLinkedUserUri, VoidCallback cb);
}
