package com.ixroto.mobile.api.services.addressbook;

import com.ixroto.mobile.NotificationProcessCallback;

/**
 * The user's network address book.
 */
public interface AddressBookServiceInterface {
    void retrieveAddressBook(NotificationProcessCallback callback);
}
