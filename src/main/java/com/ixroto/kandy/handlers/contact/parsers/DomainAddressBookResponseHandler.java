/*
 * Turns the contacts array of a domain directory reply into ContactRecord objects and delivers
 * them through onContactListLoaded. A null reply or a missing array gives an empty list. Each
 * element is read field by field: most missing fields are logged and skipped, while a missing
 * full_user_id key or an unreadable user_profile drops the whole contact.
 */
package com.ixroto.kandy.handlers.contact.parsers;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.addressbook.ContactInfo;
import com.ixroto.kandy.api.services.addressbook.ContactListCallback;
import com.ixroto.kandy.api.services.addressbook.LabeledAddress;
import com.ixroto.kandy.api.services.addressbook.PhoneNumberType;
import com.ixroto.kandy.api.services.profile.UserProfileParams;
import com.ixroto.kandy.response.ResponseHandler;
import com.ixroto.kandy.events.model.ContactRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public final class DomainAddressBookResponseHandler extends ResponseHandler {

    /**
     * Package-private and set once in the constructor; the superclass receives the same callback.
     */
    ContactListCallback callback;

    public DomainAddressBookResponseHandler(ContactListCallback callback) {
        super(callback);
        this.callback = callback;
    }

    @Override
    public final void onSuccess(JSONObject response) {

        List<ContactInfo> contacts = new ArrayList<ContactInfo>();

        if (response != null) {
            // parse result
            JSONArray domainContactArray;
            try {
                // Without a contacts array, the empty list is delivered and the method returns, so
                // the callback is still reached exactly once.
                domainContactArray = response.getJSONArray("contacts");
            } catch (JSONException e) {
                KandyLog.logError("KandyDomainAddressBookHandler", "parseMessages:  " + e.getLocalizedMessage());
                callback.onContactListLoaded(contacts);
                return;
            }
            // This check only logs, since the loop would add nothing for an empty array either.
            if (domainContactArray.length() <= 0) {
                KandyLog.logDebug("KandyDomainAddressBookHandler", "parseMessages:  no contacts returned");
            } else {
                for (int i = 0; i < domainContactArray.length(); i++) {
                    JSONObject object;
                    try {
                        // An element that is not an object is skipped before any record is built.
                        object = domainContactArray.getJSONObject(i);
                    } catch (JSONException e) {
                        KandyLog.logError("KandyDomainAddressBookHandler", "parseMessages:  " + e.getLocalizedMessage());
                        continue;
                    }
                    ContactRecord contactRecord = new ContactRecord();
                    String user = null;
                    try {
                        user = object.getString("user_id");
                        // The user id serves as the first display name and is replaced below when
                        // a full name can be built.
                        contactRecord.setDisplayName(user);
                    } catch (JSONException e) {
                        KandyLog.logWarn("KandyDomainAddressBookHandler", "parseMessages:  " + e.getLocalizedMessage());
                    }
                    String fName = null;
                    try {
                        fName = object.getString("user_first_name");
                        contactRecord.putData("first_name", fName);
                    } catch (JSONException e) {
                        KandyLog.logWarn("KandyDomainAddressBookHandler", "parseMessages:  " + e.getLocalizedMessage());
                    }
                    String lName = null;
                    try {
                        lName = object.getString("user_last_name");
                        contactRecord.putData("last_name", lName);
                    } catch (JSONException e) {
                        KandyLog.logWarn("KandyDomainAddressBookHandler", "parseMessages:  " + e.getLocalizedMessage());
                    }
                    // the user id stands in for a missing first name
                    String fullName = user;
                    // For example, first name Ann and last name Lee give Ann Lee. User ann1 with
                    // only the last name Lee gives ann1 Lee, and only Lee gives Lee. With no user
                    // id and no names, fullName stays null and no display name is set.
                    if(null != fName) { fullName = fName; }
                    if (null != lName) {
                        if (null != fullName) {
                            fullName += " " + lName;
                        } else {
                            fullName = lName;
                        }
                    }
                    if(null != fullName) {
                        contactRecord.setDisplayName(fullName);
                    }
                    try {
                        contactRecord.putData("domain_name", object.getString("domain_name"));
                    } catch (JSONException e) {
                        KandyLog.logWarn("KandyDomainAddressBookHandler", "parseMessages:  " + e.getLocalizedMessage());
                    }
                    try {
                        String phone = object.getString("user_phone_number");
                        // The directory phone number is always labeled OTHER.
                        contactRecord.addPhone(new LabeledAddress(phone, PhoneNumberType.OTHER));
                    } catch (JSONException e) {
                        KandyLog.logWarn("KandyDomainAddressBookHandler", "parseMessages:  " + e.getLocalizedMessage());
                    }
                    UserUri fullUserId;
                    try {
                        // A missing full_user_id key throws JSONException and drops the contact,
                        // losing the fields read above. A string that UserUri rejects is only
                        // logged, so that contact is kept with a null server identifier.
                        fullUserId = null;
                        try {
                            fullUserId = new UserUri(object.getString("full_user_id"));
                        } catch (KandyGeneralException e) {
                            KandyLog.logError("KandyDomainAddressBookHandler", "parseResponse:  " + e.getLocalizedMessage(), e);
                        }
                        contactRecord.setServerIdentifier(fullUserId);
                    } catch (JSONException e) {
                        KandyLog.logWarn("KandyDomainAddressBookHandler", "parseMessages:  " + e.getLocalizedMessage());
                        continue;
                    } catch (IllegalArgumentException e) {
                        KandyLog.logError("KandyDomainAddressBookHandler", "parseMessages:  " + e.getLocalizedMessage());
                        continue;
                    }
                    if (object.has("user_profile")) {
                        try {
                            // A user_profile that is present but cannot be read as an object, or
                            // any JSONException while filling the params, drops the contact.
                            JSONObject userProfile = object.getJSONObject("user_profile");
                            UserProfileParams params = new UserProfileParams();
                            params.fromJson(userProfile);
                            contactRecord.setProvider(params);
                        } catch (JSONException e) {
                            KandyLog.logWarn("KandyDomainAddressBookHandler", "parseMessages:  " + e.getLocalizedMessage());
                            continue;
                        }
                    }
                    // the user's devices, kept as the devices screens read them
                    if (object.has("devices")) {
                        // optJSONArray yields null for a non-array value, so the stored string
                        // becomes {"devices":null}. An array such as [{"id":"a"}] is stored as
                        // {"devices":[{"id":"a"}]}.
                        contactRecord.putData("devices", "{\"devices\":" + object.optJSONArray("devices") + "}");
                    }
                    contacts.add(contactRecord);
                }
            }
        }
        // Reached for a null reply and after the loop; the only other delivery is the early return
        // for a missing array.
        callback.onContactListLoaded(contacts);
    }

}
