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
	 * Every operation passes its result to the callback it is given, not through a return value.
	 */
	void onContactOperation(ContactQueryRequest action,
			ContactSearchCallback callback);

	void onDomainAddressBook(
			ContactListCallback callback);

	/**
	 * Blocked contacts arrive through a CallLogCallback. BlockContactListResponseHandler fills it
	 * with UserUri entries.
	 */
	void onBlockedContacts(CallLogCallback callback);

	void onPersonalAddressBook(ContactsCallback callback);

	void onContactHints(HintsCallback callback);

	void onContactKeyUpdate(AddressBookUploadPersonalParams contact,
			VoidCallback callback);

	void onContactRemoved(String contactId, VoidCallback callback);

	/**
	 * BlockActionResponseHandler fills this callback with two lists: the uris listed under
	 * "success" and those under "not_found".
	 */
	void onBlockResult(List<UserUri> users, DuplicateContactsCallback callback);

	void onUnblockResult(List<UserUri> users, VoidCallback callback);

}
