/*
 * Represents the outgoing ping as an event: toJson builds an object whose message_type is the PING
 * event type name in lower case, and getEventType reports PING.
 */
package com.ixroto.kandy.communication.websocket;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.events.model.EventType;
import com.ixroto.kandy.events.model.KandyEvent;

/**
 * The ping message
 */
public final class KandyPingMessage extends KandyEvent {

    private String payload;
    /**
     * Method that serializes this object to a JSONObject
     *
     * @return JSONObject
     */
    @Override
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Locale.US keeps the lowercasing the same on every device locale, so the type string
            // does not change under locales with special case rules.
            json.put("message_type", EventType.PING.toString().toLowerCase(Locale.US));
        } catch (JSONException e) {
            KandyLog.logError("KandyPingMessage", "toJson:  " + e.getLocalizedMessage(), e);
        }
        if (payload != null) {
            try {
                json.put("payload", payload);
            } catch (JSONException e) {
                KandyLog.logError("KandyPingMessage", "toJson:  " + e.getLocalizedMessage(), e);
            }
        }
        return json;
    }

    @Override
    public final EventType getEventType() {
        return EventType.PING;
    }
}
