/*
 * Callback that receives the personal contacts, each with an id and a type, from fetchContacts.
 */
package com.ixroto.kandy.api.services.addressbook;

import com.ixroto.kandy.api.services.events.EventHandler;

import java.util.List;

public abstract class ContactsCallback extends EventHandler {
    public abstract void onContactsFetched(List<ContactDetails> contact_details);
}
