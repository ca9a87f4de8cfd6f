/*
 * Base for private event items. Its toJson writes only the item's type under "type", so a subclass
 * that adds no fields serializes as that single key.
 */
package com.ixroto.kandy.event.privateevent;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.chat.sync.callbacks.TypedItem;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PrivateItem implements TypedItem {
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", getItemType());
		} catch (JSONException e) {
			KandyLog.logWarn(
					"KandyPrivateItem",
					"toJson:  " + e.getLocalizedMessage(), e);
		}
		return json;
	}
}
