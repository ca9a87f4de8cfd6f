/*
 * Turns the reply to a block-list change into two lists of UserUri, one from the success entries
 * and one from the not_found entries, and hands both to onDuplicatesFound. Each array is parsed on
 * its own, and parse errors are logged rather than passed on. The callback therefore receives only
 * lists, with empty ones for a null reply.
 */
package com.ixroto.kandy.handlers.contact.parsers;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.addressbook.DuplicateContactsCallback;
import com.ixroto.kandy.response.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public final class BlockActionResponseHandler extends ResponseHandler {

	/**
	 * Kept with its own type so that onDuplicatesFound can be called; the superclass receives the
	 * same object.
	 */
	private DuplicateContactsCallback callback;

	public BlockActionResponseHandler(DuplicateContactsCallback callback) {
		super(callback);
		this.callback = callback;
	}

	@Override
	public final void onSuccess(JSONObject response) {

		List<UserUri> success = new ArrayList<UserUri>();
		List<UserUri> error = new ArrayList<UserUri>();

		if (response == null) {
			callback.onDuplicatesFound(success, error);
			return;
		}

		// parse messages
		try {
			String userUri;
			// A missing success key throws here and skips only this loop. The not_found parse
			// below has its own try, so it still runs.
			JSONArray messages = response.getJSONArray("success");
			for (int i = 0; i < messages.length(); i++) {
				userUri = messages.getString(i);
				try {
					// A string that UserUri rejects is logged and dropped, so three entries with
					// one invalid string give a success list of two.
					success.add(new UserUri(userUri));
				} catch (KandyGeneralException e) {
					KandyLog.logError("KandyBlockActionResponseHandler",
							"parseMessages:  " + e.getLocalizedMessage());
				}

			}

		} catch (JSONException e) {
			KandyLog.logError("KandyBlockActionResponseHandler",
					"parseMessages:  " + e.getLocalizedMessage());
		}

		try {
			String userUri;
			JSONArray messages = response.getJSONArray("not_found");
			for (int i = 0; i < messages.length(); i++) {
				userUri = messages.getString(i);
				try {
					error.add(new UserUri(userUri));
				} catch (KandyGeneralException e) {
					KandyLog.logError("KandyBlockActionResponseHandler",
							"parseMessages:  " + e.getLocalizedMessage());
				}
			}
		} catch (JSONException e) {
			KandyLog.logError("KandyBlockActionResponseHandler",
					"parseMessages:  " + e.getLocalizedMessage());
		}

		callback.onDuplicatesFound(success, error);

	}

}
