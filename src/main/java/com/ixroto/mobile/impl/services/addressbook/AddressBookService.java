/*
 * Address-book service created lazily as a single shared instance; getInstance is synchronized, so
 * concurrent first calls build only one object.
 */
package com.ixroto.mobile.impl.services.addressbook;

import com.ixroto.mobile.api.services.addressbook.AddressBookServiceInterface;

/**
 * The gateway's address-book service; ServiceProvider hands out its one instance.
 */
public class AddressBookService implements AddressBookServiceInterface {

    private static AddressBookService instance;

    private AddressBookService() {
    }

    public static synchronized AddressBookService getInstance() {
        if (instance == null) {
            instance = new AddressBookService();
        }
        return instance;
    }
}
