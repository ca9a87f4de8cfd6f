/*
 * Contact record that adds a contact id and type to the base record's JSON form. fromJson reads
 * both after the base fields. toJson writes the type into the base JSON's nested contact object
 * and the id at the top level.
 */
package com.ixroto.kandy.events.model;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.addressbook.ContactDetails;

import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncedContact extends ContactRecord implements ContactDetails {
	private String contactId;
	private String contactType = null;

	@Override
	public final void fromJson(JSONObject json) {
		super.fromJson(json);
		// Each key is read in its own try, so a missing contact_id does not stop contact_type from
		// being read; a missing key leaves its field at its previous value.
		try {
			contactId = json.getString("contact_id");
		} catch (JSONException exc) {
			KandyLog.logWarn("KandySyncedContact",
					"conversion from JSON failed: "
							+ exc.getLocalizedMessage());
		}

		try {
			contactType = json.getString("contact_type");
		} catch (JSONException exc) {
			KandyLog.logWarn("KandySyncedContact",
					"conversion from JSON failed: "
							+ exc.getLocalizedMessage());
		}
	}

	public final void setContactType(String contactType) {
		this.contactType = contactType;
	}

	@Override
	public final JSONObject toJson() {
		JSONObject json = super.toJson();
		try {
			// If the base JSON has no contact object, the exception also skips contact_id; a null
			// contactType removes the key rather than writing null.
			json.getJSONObject("contact").put("contact_type", contactType);
			if (!TextUtils.isEmpty(contactId)) {
				json.put("contact_id", contactId);
			}
		} catch (JSONException exc) {
			KandyLog.logWarn("KandySyncedContact",
					"conversion to JSON failed: "
							+ exc.getLocalizedMessage());
		}
		return json;
	}

	@Override
	public final String getContactId() {
		return contactId;
	}

	@Override
	public final String getContactType() {
		return contactType;
	}

	@Override
	public String toString() {
		return super.toString() + " " + (contactId != null ? contactId : "");
	}
}
