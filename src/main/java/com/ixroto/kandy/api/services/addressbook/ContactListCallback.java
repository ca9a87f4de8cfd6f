/*
 * Callback that receives the directory contacts fetched by AddressBookCallback.fetchContactList.
 */
package com.ixroto.kandy.api.services.addressbook;

import com.ixroto.kandy.api.services.events.EventHandler;

import java.util.List;

public abstract class ContactListCallback extends EventHandler {
	public abstract void onContactListLoaded(List<ContactInfo> contacts);
}
