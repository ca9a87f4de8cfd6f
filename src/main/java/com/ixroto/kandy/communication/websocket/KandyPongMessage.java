package com.ixroto.kandy.communication.websocket;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.events.model.EventType;
import com.ixroto.kandy.events.model.KandyEvent;
import com.ixroto.kandy.events.model.PushProvider;

/**
 * The pong message received over the web socket
 */
public final class KandyPongMessage extends KandyEvent {

    private String payload;

    /**
     * Constructor for Pong message
     */
    public KandyPongMessage() {
        // Marks pongs as received over the Kandy web socket.
        setReceiveMethod(PushProvider.KANDY_WS);
    }

    /**
     * Method that initializes this object from JSONObject
     *
     * @param json The json object to initialize this object
     */
    @Override
    public final void fromJson(JSONObject json) {
        // Base fields are parsed first. payload stays null when the key is absent, and a read
        // error is only logged.
        super.fromJson(json);

        if (json != null) {
            if (json.has("payload")) {

                try {
                    payload = json.getString("payload");
                } catch (JSONException e) {
                    KandyLog.logWarn("KandyPongMessage", "initFromJson:  " + e.getLocalizedMessage(), e);
                }
            }
        }

    }

    @Override
    public final EventType getEventType() {
        return EventType.PONG;
    }
}
