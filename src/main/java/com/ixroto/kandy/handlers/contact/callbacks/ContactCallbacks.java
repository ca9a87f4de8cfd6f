/*
 * Declares the contact operations as asynchronous requests: no method returns a value, and each
 * result arrives through the callback argument. Several of these callback types are the ones the
 * parsers in this package deliver to, such as ContactListCallback for
 * DomainAddressBookResponseHandler and HintsCallback for DomainHintsResponseHandler.
 */
package com.ixroto.kandy.handlers.contact.callbacks;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.addressbook.CallLogCallback;
import com.ixroto.kandy.api.services.addressbook.ContactListCallback;
import com.ixroto.kandy.api.services.addressbook.ContactQueryRequest;
import com.ixroto.kandy.api.services.addressbook.ContactSearchCallback;
import com.ixroto.kandy.api.services.addressbook.ContactsCallback;
import com.ixroto.kandy.api.services.addressbook.DuplicateContactsCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.addressbook.contact.AddressBookUploadPersonalParams;
import com.ixroto.kandy.handlers.contact.parsers.HintsCallback;

import java.util.List;

/**
 * @hide
 */
public interface ContactCallbacks {

	/**
	 * This overloads the one-argument form below, and the callback type picks the overload.
	 * ContactSearchCallback is the type to which ContactResponseHandler hands a single
	 * SyncedContact or null.
	 */
	void getPersonalAddressBook(ContactQueryRequest action,
			ContactSearchCallback callback);

	void getDomainContacts(
			ContactListCallback callback);

	void getBlockContactList(CallLogCallback callback);

	void getPersonalAddressBook(ContactsCallback callback);

	void getDeviceAddressBook(HintsCallback callback);

	void uploadDeviceAddressBook(AddressBookUploadPersonalParams contact,
			VoidCallback callback);

	void getPersonalContact(String contactId, VoidCallback callback);

	void unblockContacts(List<UserUri> users, DuplicateContactsCallback callback);

	void blockContacts(List<UserUri> users, VoidCallback callback);

}
