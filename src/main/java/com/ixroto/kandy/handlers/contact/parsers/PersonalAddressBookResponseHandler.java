/*
 * Turns the contacts array of a personal address book reply into SyncedContact objects via
 * fromJson and delivers the list through onContactsFetched. A null reply, a missing array and an
 * empty array each return early with an empty list, so exactly one delivery happens on each exit.
 */
package com.ixroto.kandy.handlers.contact.parsers;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.addressbook.ContactDetails;
import com.ixroto.kandy.api.services.addressbook.ContactsCallback;
import com.ixroto.kandy.response.ResponseHandler;
import com.ixroto.kandy.events.model.SyncedContact;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public final class PersonalAddressBookResponseHandler extends ResponseHandler {

    /**
     * Package-private; the superclass receives the same callback.
     */
    ContactsCallback callback;

    public PersonalAddressBookResponseHandler(ContactsCallback callback) {
        super(callback);
        this.callback = callback;
    }

    @Override
    public final void onSuccess(JSONObject response) {

        List<ContactDetails> contacts = new ArrayList<ContactDetails>();

        if (response == null) {
            callback.onContactsFetched(contacts);
            return;
        }

        // parse result
        SyncedContact syncedContact;
        JSONArray contactsJsonArray = null;
        try {
            contactsJsonArray = response.getJSONArray("contacts");
        } catch (JSONException e) {
            KandyLog.logError("KandyPersonalAddressBookHandler", "parseMessages:  " + e.getLocalizedMessage());
            callback.onContactsFetched(contacts);
            return;
        }
        // The empty case returns early with the same empty list the loop would have left.
        if (contactsJsonArray.length() <= 0) {
            KandyLog.logDebug("KandyPersonalAddressBookHandler", "parseMessages:  no contacts returned");
            callback.onContactsFetched(contacts);
            return;
        } else {
            for (int i = 0; i < contactsJsonArray.length(); i++) {
                JSONObject object;
                try {
                    // A non-object element, or any JSONException in this block, skips only that
                    // element. The contact is added after fromJson, so a failing one is never
                    // half-added. For example, an array of object, number, object yields two
                    // contacts.
                    object = contactsJsonArray.getJSONObject(i);
                    syncedContact = new SyncedContact();
                    syncedContact.fromJson(object);
                    contacts.add(syncedContact);
                } catch (JSONException e) {
                    KandyLog.logError("KandyPersonalAddressBookHandler", "parseMessages:  " + e.getLocalizedMessage());
                }
            }
        }
        callback.onContactsFetched(contacts);
    }

}
