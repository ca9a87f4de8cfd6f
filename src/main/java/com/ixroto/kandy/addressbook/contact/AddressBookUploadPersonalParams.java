/*
 * Builds the body of a personal address book upload as a "contacts" array holding the JSON of each
 * AddressBookContactParams. Entries whose toJSON returns null are left out, so three contacts
 * where one has no numbers produce an array of two.
 */
package com.ixroto.kandy.addressbook.contact;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.response.RequestParams;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AddressBookUploadPersonalParams extends RequestParams {

    Collection<AddressBookContactParams> contacts;

    public AddressBookUploadPersonalParams(Collection<AddressBookContactParams> contacts) {
        super();
        this.contacts = contacts;
    }

    public final JSONObject toJSON()
    {
        JSONObject result = new JSONObject();
        if (contacts != null)
        {
            // This local array shadows the field, which is why the loop below names this.contacts.
            JSONArray contacts = new JSONArray();
            for (AddressBookContactParams item : this.contacts)
            {
                JSONObject curr = item.toJSON();
                if (curr != null)
                    contacts.put(curr);
            }

            try
            {
                result.put("contacts", contacts);
            }
            catch (JSONException e)
            {
                KandyLog.logError("KandyAddressBookUploadPersonalParams", "toJSON:  " + e.getLocalizedMessage(), e);
                // If the collection is null the warning below fires and an empty object is
                // returned, not null.
                result = null;
            }
        }
        else
            KandyLog.logWarn("KandyAddressBookUploadPersonalParams", "toJSON:  no contact to parse");

        return result;
    }
}
