/*
 * Base for events that also act as outgoing messages: it carries an id, timestamps, a destination,
 * push details and an access token, and maps the common keys to and from org.json. The constructor
 * gives each event a random UUID and a NONE receive method. fromJson may later replace the UUID
 * and stamps the local receive time. Status requests go through the events service reached from
 * the KandyCore singleton, keyed by the UUID the event holds at that moment.
 */
package com.ixroto.kandy.events.model;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.util.IdParser;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class KandyEvent implements OutgoingMessage {


    protected UUID uuid;
    protected long timestamp;
    protected boolean historyEvent;
    protected String destination;
    /**
     * Stays NON_PUSH until setPushType changes it.
     */
    private PushType pushType = PushType.NON_PUSH;

    private String userAccessToken;
    /**
     * True for every new event; only markOutgoing clears it, and isRead reports this flag.
     */
    protected boolean incoming = true;
    protected PushProvider receiveMethod;
    /**
     * Local wall-clock time of the last fromJson call with a non-null object, unlike timestamp,
     * which comes from the payload.
     */
    protected long receivedTime;

    /* Basic event structure:
     * destination: source destination of this event
     * timestamp: the event timestamp
     * UUID: randomly generated UUID of event
     * */
    public KandyEvent() {
        KandyLog.logDebug("KandyEvent", "init: ");
        receiveMethod = PushProvider.NONE;
        uuid = UUID.randomUUID();
    }


    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public final void setStatus(VoidCallback callback) {
        // Passes the uuid held at call time, so a later setUuid or fromJson does not change a
        // request already made.
        KandyCore.getInstance().getComponents().getEventsService().fetchMessage(uuid, callback);
    }

    public final void setPushType(PushType pushType) {
        this.pushType = pushType;
    }

    public final void setReceiveMethod(PushProvider receiveMethod) {
        this.receiveMethod = receiveMethod;
    }

    public final void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public void fromJson(JSONObject json) {
        // A null object changes nothing. Otherwise only keys that are present overwrite fields,
        // and each failed read is logged on its own without stopping the others.
        if (json != null) {
            if (json.has("UUID")) {
                try {
                    this.uuid = IdParser.parseUuid(json.getString("UUID"));
                } catch (JSONException e) {
                    KandyLog.logWarn("KandyEvent", "initFromJson:  " + e.getLocalizedMessage(), e);
                }
            }

            // Stamped before any key is read, even when none of the keys is present.
            this.receivedTime = System.currentTimeMillis();
            if (json.has("timestamp")) {
                try {
                    this.timestamp = json.getLong("timestamp");
                } catch (JSONException e) {
                    KandyLog.logWarn("KandyEvent", "initFromJson:  " + e.getLocalizedMessage(), e);
                }
            }
            if (json.has("destination")) {
                try {
                    this.destination = json.getString("destination");
                } catch (JSONException e) {
                    KandyLog.logWarn("KandyEvent", "initFromJson:  " + e.getLocalizedMessage(), e);
                }
            }
            if (json.has("userAccessToken")) {
                try {
                    this.userAccessToken = json.getString("userAccessToken");
                } catch (JSONException e) {
                    KandyLog.logWarn("KandyEvent", "initFromJson:  " + e.getLocalizedMessage(), e);
                }
            }
        }
    }

    @Override
    public final UUID getUuid() {
        return uuid;
    }

    @Override
    public final long getTimestamp() {
        return timestamp;
    }

    public final void setHistoryEvent(boolean p) {
        this.historyEvent = p;
    }

    @Override
    public JSONObject toJson() {
        // Writes only UUID and timestamp; destination, token and push fields are not written here.
        JSONObject body = new JSONObject();
        if (uuid != null) {
            try {
                body.put("UUID", uuid);
            } catch (JSONException e) {
                KandyLog.logWarn("KandyEvent", "toJson:  " + e.getLocalizedMessage(), e);
            }
        }

        // A zero timestamp is treated as unset and left out.
        if (this.timestamp != 0) {
            try {
                body.put("timestamp", this.timestamp);
            } catch (JSONException e) {
                KandyLog.logWarn("KandyEvent", "toJson:  " + e.getLocalizedMessage(), e);
            }
        }

        return body;
    }

    @Override
    public final boolean isDelivered() {
        // Reports the flag set through setHistoryEvent.
        return historyEvent;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public boolean isRead() {
        return incoming;
    }

    /**
     * Shifts the payload timestamp by the session service's offset: timestamp 1000 with offset 250
     * gives 1250.
     */
    public final long getAdjustedTimestamp() {
        return timestamp + Kandy.getSessionService().getTimeOffset();
    }

    public final PushType getPushType() {
        return pushType;
    }

    public final String getDestination() {
        return destination;
    }

    public final void markOutgoing() {
        incoming = false;
    }

    public final PushProvider getReceiveMethod() {
        return receiveMethod;
    }

    public final String getUserAccessToken() {
        return userAccessToken;
    }

    @Override
    public String toString() {
        return
                " KandyEvent{" +
                        "uuid=" + uuid +
                        ", isHistoryEvent=" + historyEvent +
                        ", destination='" + destination + '\'' +
                        ", mPushType=" + pushType +
                        ", isIncoming=" + incoming +
                        ", mReceiveMethod=" + receiveMethod +
                        '}';
    }
}
