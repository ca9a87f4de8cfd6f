/*
 * Parses the hints array of a device address book reply into AddressBookContact objects and hands
 * the list to the listener's onHints. Community hints become AddressBookContactHint objects
 * carrying presence and meta data, while other hints become plain contacts. Any JSONException,
 * even from one element, abandons the whole list and reports code 10501 through handleEvent
 * instead of calling onHints.
 */
package com.ixroto.kandy.handlers.contact.parsers;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.addressbook.LabeledAddress;
import com.ixroto.kandy.api.services.addressbook.PhoneNumberType;
import com.ixroto.kandy.api.services.events.EventHandler;
import com.ixroto.kandy.api.services.profile.UserProfileParams;
import com.ixroto.kandy.addressbook.contact.AddressBookContact;
import com.ixroto.kandy.addressbook.contact.AddressBookContactHint;
import com.ixroto.kandy.response.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public final class DomainHintsResponseHandler extends ResponseHandler {

	/**
	 * No typed field is kept. onSuccess casts the inherited listener to HintsCallback, so the
	 * handler passed here must be one.
	 */
	public DomainHintsResponseHandler(EventHandler callback) {
		super(callback);
	}

	@Override
	public final void onSuccess(JSONObject response) {
		KandyLog.logDebug("KandyDomainAddressBookHandler", "ADG-8191: KandyDomainAddressBookHandler: parseMessages: result: " + response);

		// parse result
		JSONArray domainContactArray;
		try {
			domainContactArray = response.getJSONArray("hints");
			List<AddressBookContact> addressBookHints = new ArrayList<AddressBookContact>();
			for (int i = 0; i < domainContactArray.length(); i++) {
				AddressBookContact bookContact = null;
				JSONObject object = domainContactArray.getJSONObject(i);

				// firstName, lastName, contactId, full_user_id, number and hintType are required,
				// since getString throws when they are missing. user_id and domain_name are read
				// with optString and may be absent.
				String fName = object.getString("firstName");
				String lName = object.getString("lastName");
				String contactId = object.getString("contactId");
				String userId = object.optString("user_id");
				String fullUserId = object.getString("full_user_id");
				String domainName = object.optString("domain_name");
				String number = object.getString("number");
				String hintType = object.getString("hintType");
				JSONObject pushData = null;
				// meta_data and user_profile are optional. If either is present with a non-object
				// value, it throws and ends the parse just as a missing required key does.
				if (object.has("meta_data")) {
					pushData = object.getJSONObject("meta_data");
				}
				UserProfileParams presenceParams = null;
				if (object.has("user_profile")) {
					JSONObject userProfile = object.getJSONObject("user_profile");
					presenceParams = new UserProfileParams();
					presenceParams.fromJson(userProfile);
				}

				// The number of every hint is labeled MOBILE.
				LabeledAddress phoneNumber = new LabeledAddress(number, PhoneNumberType.MOBILE);

				KandyLog.logDebug("KandyDomainAddressBookHandler", "ADG-8191: KandyDomainAddressBookHandler: parseMessages:  object = " + object);
				KandyLog.logDebug("KandyDomainAddressBookHandler", "ADG-8191: KandyDomainAddressBookHandler: parseMessages:  user = " + userId + " fullUserID = " + fullUserId + " number = " + number + " contactID = " + contactId + " firstName = " + fName + " lastName = " + lName + " domain =" + domainName);

				// Example: a community hint without meta_data is kept, a hint of another type with
				// meta_data is kept as a plain contact, and a hint of another type without
				// meta_data is dropped. That gives two entries from three.
				if ("community".equals(hintType)) {
					AddressBookContactHint contactHint = new AddressBookContactHint(contactId,
							userId,
							fullUserId,
							domainName,
							fName,
							lName,
							phoneNumber,
							AddressBookContactHint.HintType.COMMUNITY);
					bookContact = contactHint;
					KandyLog.logDebug("KandyDomainAddressBookHandler", "ADG-8191: KandyDomainAddressBookHandler: parseMessages:  hint = " + contactHint);
					contactHint.setPresence(presenceParams);
					contactHint.setMetaData(pushData);
				} else {
					// other hints are only kept when they carry meta data
					if (pushData != null) {
						bookContact = new AddressBookContact(
								contactId,
								userId,
								fullUserId,
								domainName,
								fName,
								lName,
								phoneNumber);
						KandyLog.logDebug("KandyDomainAddressBookHandler", "ADG-8191: KandyDomainAddressBookHandler: parseMessages:  hint = " + bookContact);
						bookContact.setPresence(presenceParams);
						bookContact.setMetaData(pushData);
					}
				}
				if (null != bookContact) {
					addressBookHints.add(bookContact);
				}
			}
			((HintsCallback) listener).onHints(addressBookHints);
		} catch (JSONException e) {
			KandyLog.logError("KandyDomainAddressBookHandler", "parseResponse:  " + e.getLocalizedMessage(), e);
			// Reached on the first failing element. Hints parsed before it are discarded, not
			// delivered.
			handleEvent(10501, "no contacts array");
		}
	}
}
