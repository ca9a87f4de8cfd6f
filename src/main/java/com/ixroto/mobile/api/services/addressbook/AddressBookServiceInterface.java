package com.ixroto.mobile.api.services.addressbook;

/**
 * The user's network address book.
 */
public interface AddressBookServiceInterface {
}
