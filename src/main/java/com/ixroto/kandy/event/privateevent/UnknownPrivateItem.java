/*
 * Fallback item that PrivateEvent.fromJson uses for unhandled types. It reads nothing from JSON,
 * serializes only its UNKNOWN type and reports a null type name.
 */
package com.ixroto.kandy.event.privateevent;

import com.ixroto.kandy.chat.sync.callbacks.ItemType;

import org.json.JSONObject;

public final class UnknownPrivateItem extends PrivateItem {

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		return json;
	}

	@Override
	public void fromJson(JSONObject json) {

	}

	@Override
	public ItemType getItemType() {
		return ItemType.UNKNOWN;
	}

	@Override
	public String getTypeName() {
		return null;
	}

}
