/*
 * Implements the address-book operations as one lazily created, process-wide instance that keeps
 * no state of its own. Every call fetches KandyCore's address-book component at that moment and
 * forwards its arguments to it, so results arrive only through the supplied callback. No method
 * returns data directly.
 */
package com.ixroto.kandy.api.services.addressbook;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.core.KandyCore;

import java.util.List;

public final class  AddressBookService implements AddressBookCallback {

    /**
     * Stays null until the first getInstance call.
     */
    private static AddressBookService instance;

    /**
     * Synchronized on the class, so concurrent first calls build a single instance. Later calls
     * return the cached one.
     */
    public static synchronized AddressBookService getInstance() {
        if (null == instance)
            instance = new AddressBookService();
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the service.
     */
    private AddressBookService() {
        KandyLog.logDebug("KandyAddressBookService", "initialize KandyAddressBookService");
    }

    @Override
    public final void fetchContactList(ContactListCallback cb) {
        KandyCore.getInstance().getComponents().getAddressBook().getDomainContacts(cb);
    }

    @Override
    public final void fetchCallLog(CallLogCallback cb) {
        KandyCore.getInstance().getComponents().getAddressBook().getBlockContactList(cb);
    }

    @Override
    public final void fetchContacts(ContactsCallback cb) {
        KandyCore.getInstance().getComponents().getAddressBook().getPersonalAddressBook(cb);
    }

    @Override
    public final void searchByQuery(ContactQueryRequest query, ContactSearchCallback cb) {
        // Uses the same component method as fetchContacts, through its query-taking overload.
        KandyCore.getInstance().getComponents().getAddressBook().getPersonalAddressBook(query, cb);
    }

    @Override
    public final void lookupContact(String phoneNumber, VoidCallback cb) {
        KandyCore.getInstance().getComponents().getAddressBook().getPersonalContact(phoneNumber, cb);
    }

    @Override
    public final void mergeContacts(List<UserUri> deleteSet, DuplicateContactsCallback cb) {
        // Hands the list to the component's unblockContacts.
        KandyCore.getInstance().getComponents().getAddressBook().unblockContacts(deleteSet, cb);
    }

    @Override
    public final void deleteContacts(List<UserUri> listLinkedUserUri, VoidCallback cb) {
        // Hands the list to the component's blockContacts.
        KandyCore.getInstance().getComponents().getAddressBook().blockContacts(listLinkedUserUri, cb);
    }
}
