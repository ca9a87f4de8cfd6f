/*
 * Turns one AddressBookContact into the JSON object that AddressBookUploadPersonalParams puts in
 * its contacts array. It writes firstName, lastName and a numbers array made from each
 * LabeledAddress name, and returns null when the contact has no numbers list or JSON building
 * fails.
 */
package com.ixroto.kandy.addressbook.contact;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.addressbook.LabeledAddress;
import com.ixroto.kandy.response.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AddressBookContactParams extends RequestParams {

    AddressBookContact contact;

    public AddressBookContactParams(AddressBookContact contact) {
        this.contact = contact;
    }

    public final JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            result.put("firstName", contact.getFirstName());
            result.put("lastName", contact.getLastName());

            final String tag_for_LOG = "KandyAddressBookContactParams";
            // An empty list still counts as having numbers and yields an empty array; only a null
            // list makes the result null.
            boolean hasNumbers = contact.getNumbers() != null;
            if (hasNumbers) {
                JSONArray numbers = new JSONArray();
                for (LabeledAddress additionalNumber : contact.getNumbers()) {
                    numbers.put(additionalNumber.getName());
                }
                result.put("numbers", numbers);
            } else {
                KandyLog.logWarn(tag_for_LOG, "toJSON:  no numbers for contact " + contact);
                // A null result makes AddressBookUploadPersonalParams leave this contact out of
                // the upload.
                result = null; // return invalid params
            }
        } catch (JSONException e) {
            KandyLog.logError("KandyAddressBookContactParams", "toJSON:  " + e.getLocalizedMessage(), e);
            result = null;
        }
        return result;
    }
}
