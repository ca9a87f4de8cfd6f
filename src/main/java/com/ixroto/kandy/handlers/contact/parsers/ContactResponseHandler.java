/*
 * Builds one SyncedContact from the whole reply with fromJson and passes it to onResult.
 */
package com.ixroto.kandy.handlers.contact.parsers;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.addressbook.ContactSearchCallback;
import com.ixroto.kandy.response.ResponseHandler;
import com.ixroto.kandy.events.model.SyncedContact;

import org.json.JSONObject;

/**
 * @hide
 */
public final class ContactResponseHandler extends ResponseHandler {

	private ContactSearchCallback callback;

	public ContactResponseHandler(ContactSearchCallback callback) {
		super(callback);
		this.callback = callback;
	}

	@Override
	public final void onSuccess(JSONObject response) {
		SyncedContact syncedContact;

		if (response == null) {
			// Here the callback receives null rather than an empty contact, so receivers must
			// check for null before use. The debug log is written only after the callback returns.
			callback.onResult(null);
			KandyLog.logDebug("KandyContactResponseHandler",
					":parseResponse empty result");
			return;
		}
		syncedContact = new SyncedContact();
		syncedContact.fromJson(response);
		callback.onResult(syncedContact);

	}

}
