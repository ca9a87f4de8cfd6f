/*
 * Callback for AddressBookCallback.mergeContacts. It receives two user-URI lists: the duplicates
 * found and the set to delete.
 */
package com.ixroto.kandy.api.services.addressbook;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.EventHandler;

import java.util.List;

public abstract class DuplicateContactsCallback extends EventHandler {

    public abstract void onDuplicatesFound(List<UserUri> list_duplicate_contact, List<UserUri> delete_set);

}
