/*
 * Event wrapping one earlier outgoing message. fromJson rebuilds it from the nested
 * originalNotification object through PushMessageFactory and flags it as outgoing, and
 * getOriginalMessage returns it.
 */
package com.ixroto.kandy.api.services.events2;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.events.model.EventType;
import com.ixroto.kandy.events.model.KandyEvent;
import com.ixroto.kandy.base.push.PushMessageFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class OutgoingMessageHistoryEvent extends KandyEvent {
    private static final String TAG = "i";
    /**
     * Null when originalNotification is missing or the factory returns null.
     */
    private OutgoingMessage originalMessage;

    @Override
    public final void fromJson(JSONObject json) {
        super.fromJson(json);
        try {
            JSONObject originalNotification = json.getJSONObject("originalNotification");
            if (originalNotification != null) {
                this.originalMessage = PushMessageFactory.createEvent(true, originalNotification);
                // The created message must also be a KandyEvent, since it is cast to one before
                // markOutgoing is called on it.
                if (this.originalMessage != null) {
                    ((KandyEvent) this.originalMessage).markOutgoing();
                }
            }
        } catch (JSONException e) {
            KandyLog.logDebug(TAG, "createEvent:  " + e.getLocalizedMessage());
        }
    }

    @Override
    public final EventType getEventType() {
        return EventType.HISTORY_OUTGOING_MESSAGE;
    }

    public final OutgoingMessage getOriginalMessage() {
        return this.originalMessage;
    }
}
