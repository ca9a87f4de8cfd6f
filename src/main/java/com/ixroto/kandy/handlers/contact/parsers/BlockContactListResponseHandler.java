/*
 * Reads the blocked_contacts array of a reply, turns each element's full_user_id into a UserUri
 * and hands the list to onCallLogLoaded. A null reply or a missing array produces an empty list.
 */
package com.ixroto.kandy.handlers.contact.parsers;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.addressbook.CallLogCallback;
import com.ixroto.kandy.response.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public final class BlockContactListResponseHandler extends ResponseHandler {


	private CallLogCallback callback;

	public BlockContactListResponseHandler(CallLogCallback callback) {
		super(callback);
		this.callback = callback;
	}

	@Override
	public final void onSuccess(JSONObject response) {
		String userId;
		String log;

		List<UserUri> blockList = new ArrayList<UserUri>();

		if (response == null) {
			callback.onCallLogLoaded(blockList);
			return;
		}

		// parse messages
		try {
			JSONArray blockContactsJson = response.getJSONArray("blocked_contacts");

			for (int i = 0; i < blockContactsJson.length(); i++) {
				// This call sits outside the inner try, so a non-object element is caught by the
				// outer handler, which ends the loop. Entries parsed before that element are still
				// delivered.
				JSONObject jsonObject = blockContactsJson.getJSONObject(i);
				try {
					// A missing full_user_id, or one that UserUri rejects, drops only this
					// element.
					userId = jsonObject.getString("full_user_id");
					blockList.add(new UserUri(userId));
				} catch (KandyGeneralException e) {
					log = "parseMessages:  " + e.getLocalizedMessage();
					KandyLog.logError("KandyBlockContactListResponseHandler", log);
				} catch (JSONException e) {
					log = "parseMessages:  " + e.getLocalizedMessage();
					KandyLog.logError("KandyBlockContactListResponseHandler", log);
				}

			}

		} catch (JSONException e) {
			log = "parseMessages:  " + e.getLocalizedMessage();
			KandyLog.logError("KandyBlockContactListResponseHandler", log);
		}

		callback.onCallLogLoaded(blockList);

	}
}
