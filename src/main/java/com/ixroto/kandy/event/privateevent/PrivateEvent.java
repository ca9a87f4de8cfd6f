/*
 * Models a private event that carries one typed item and converts it to and from JSON. toJson
 * starts from the base event's JSON and adds a "UUID" taken from getText, a destination or group
 * id, the sender, the message type and the item's own JSON. It then wraps the result in an outer
 * object under "message". fromJson reads the sender, the destination and the item type from the
 * parsed JSON. It then picks a wakeup, typing or unknown item and lets that item parse the same
 * JSON. Each step logs its own JSON or URI failure and moves on, so an event can come out only
 * partly filled.
 */
package com.ixroto.kandy.event.privateevent;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.AddressType;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events2.TypingIndicationItem;
import com.ixroto.kandy.events.model.EventType;
import com.ixroto.kandy.events.model.KandyEvent;
import com.ixroto.kandy.chat.sync.callbacks.ItemType;
import com.ixroto.kandy.chat.sync.callbacks.TypedItem;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrivateEvent extends KandyEvent {

	/**
	 * Set only by fromJson, from sender.full_user_id, so events built with the two-argument
	 * constructor write no "sender".
	 */
	private UserUri sender;
	/**
	 * Kept next to the base destination string so that toJson can tell group destinations from
	 * contact destinations.
	 */
	private UserUri destinationUri;
    TypedItem privateItem;

	/**
	 * Creates a private event addressed to the given destination.
	 *
	 * @param destination
	 * @param privateItem
	 */
	public PrivateEvent(final UserUri destination,
                        final TypedItem privateItem) {
		super();

		// A null destination leaves both destination fields unset, and toJson then writes no
		// destination or group_id.
		if (destination != null) {
			super.destination = destination.getUri();
			destinationUri = destination;
		}

		this.privateItem = privateItem;
	}

	public PrivateEvent() {
		super();
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		try {
			// For an UnknownPrivateItem getText returns null, and for a WakeupPrivateItem it
			// returns that item's session id.
			json.put("UUID", getText());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (destinationUri != null && destinationUri.getUri() != null) {
			// A group destination is written as "group_id" holding the user name, and any other
			// address type is written as "destination" holding the full URI.
			if (AddressType.GROUP.equals(destinationUri.getType())) {
				try {
					json.put("group_id", destinationUri.getUserName());
				} catch (JSONException e) {
					KandyLog.logWarn("KandyPrivateEvent",
							"toJson:  " + e.getLocalizedMessage(), e);
				}
			} else {
				try {
					json.put("destination", destinationUri.getUri());
				} catch (JSONException e) {
                    KandyLog.logWarn("KandyPrivateEvent",
							"toJson:  " + e.getLocalizedMessage(), e);
				}
			}
		} else if (destination != null) {
			try {
				json.put("destination", destination);
			} catch (JSONException e) {
                KandyLog.logWarn("KandyPrivateEvent",
						"toJson:  " + e.getLocalizedMessage(), e);
			}
		}
		if (sender != null) {
			try {
				json.put("sender", sender);
			} catch (JSONException e) {
                KandyLog.logWarn("KandyPrivateEvent",
						"toJson:  " + e.getLocalizedMessage(), e);
			}
		}
		try {
			json.put("messageType", EventType.PRIVATE);
		} catch (JSONException e) {
            KandyLog.logWarn("KandyPrivateEvent",
					"toJson:  " + e.getLocalizedMessage(), e);
		}
		JSONObject privateItemJson = privateItem.toJson();
		if (privateItemJson != null) {
			try {
				json.put("message", privateItemJson);
			} catch (JSONException e) {
                KandyLog.logWarn("KandyPrivateEvent",
						"toJson:  " + e.getLocalizedMessage(), e);
			}
		} else {
			KandyLog.logDebug("KandyPrivateEvent",
					"toJson:  privateItemJson = null , no message section");
		}

		// The resulting shape is {"message": {base fields, "UUID", "destination" or "group_id",
		// "sender", "messageType", "message": itemJson}}.
		JSONObject object = new JSONObject();
		try {
			object.put("message", json);
		} catch (JSONException e) {
			KandyLog.logWarn("KandyPrivateEvent", "toJson:  " + e.getLocalizedMessage(), e);
		}
		return object;
	}

	@Override
	public void fromJson(JSONObject json) {
		super.fromJson(json);

		JSONObject messageField = null;
		try {
			messageField = json.getJSONObject("message");
		} catch (JSONException e) {
			KandyLog.logWarn(
					"KandyPrivateEvent",
					"initFromJson:  "
							+ e.getLocalizedMessage());
		}

		// The type stays null if "message" is missing or has no "type", and parsing still goes on
		// so the event can be acknowledged.
		String type = null;
		if (messageField != null) {
			try {
				type = messageField.getString("type");
			} catch (JSONException e) {
				KandyLog.logWarn("KandyPrivateEvent",
						"createEvent:  message type not found, we just try to ack it "
								+ e.getLocalizedMessage());
			}
		}

		if (type == null) {
			KandyLog.logWarn(
					"KandyPrivateEvent",
					"initFromJson:  no type (type) in massage");
		}

		try {
			String sender = json.getJSONObject("sender").getString(
					"full_user_id");
			this.sender = new UserUri(sender, AddressType.CONTACT);
		} catch (JSONException e) {
			KandyLog.logWarn("KandyPrivateEvent",
					"initFromJson:  " + e.getLocalizedMessage());
		} catch (KandyGeneralException e) {
			KandyLog.logWarn("KandyPrivateEvent",
					"initFromJson:  " + e.getLocalizedMessage());
		}

		// The presence of "group_id" alone selects a group destination, even when "destination" is
		// also present.
		boolean isGroup = json.has("group_id");
		try {
			if (isGroup) {
				String group = UserUri.normalizeUri(json
						.getString("group_id"));
				destinationUri = new UserUri(group, AddressType.GROUP);
			} else {
				String destinationString = json.getString("destination");
				destinationUri = new UserUri(destinationString,
						AddressType.CONTACT);
			}
		} catch (JSONException e) {
			KandyLog.logWarn("KandyPrivateEvent",
					"initFromJson:  " + e.getLocalizedMessage());
		} catch (KandyGeneralException e) {
			// A bad group id is only warned about, while a bad contact destination is logged as an
			// error.
			if (isGroup) {
				KandyLog.logWarn("KandyPrivateEvent",
						"initFromJson: isGroup: " + isGroup + " "
								+ e.getLocalizedMessage(), e);
			} else {
				KandyLog.logError("KandyPrivateEvent",
						"initFromJson: isGroup: " + isGroup + " "
								+ e.getLocalizedMessage(), e);
			}
		}

		TypedItem privateItem;
		ItemType t = ItemType.byType(type);
		switch (t) {
            case WAKEUP:
                privateItem = new WakeupPrivateItem();
                break;
            case TYPING:
                privateItem = new TypingIndicationItem();
                break;
            case UNKNOWN:
            default:
                // Logs only for item types that are known but not handled here, not for UNKNOWN
                // itself.
                if (t != ItemType.UNKNOWN) {
                    KandyLog.logDebug(
                            "KandyPrivateEvent",
                            "initFromJson:  craete unknomn item default for event type error "
                                    + json);
                }
                privateItem = new UnknownPrivateItem();
                break;
		}
		// The item parses the whole event JSON, not the nested "message" object, so a wakeup item
		// finds "UUID" at this level.
		privateItem.fromJson(json);
		this.privateItem = privateItem;
	}

	@Override
	public EventType getEventType() {
		return EventType.PRIVATE;
	}

	@Override
	public String getText() {
		if (privateItem == null) {
			return super.getText();
		}
		return privateItem.getTypeName();
	}

	public TypedItem getPrivateItem() {
		return privateItem;
	}

	public UserUri getDestinationUri() {
		return destinationUri;
	}

	public UserUri getSender() {
		return sender;
	}

	/**
	 * False once the event is marked outgoing, i.e. for an event this device sends.
	 */
	public boolean isReceived() {
		return incoming;
	}
}
