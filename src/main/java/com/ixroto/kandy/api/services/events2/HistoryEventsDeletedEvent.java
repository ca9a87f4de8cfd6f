/*
 * Event for history entries deleted from one conversation. fromJson reads the conversation from
 * the top-level object and the deleted event ids from its events array, and the getters expose
 * both.
 */
package com.ixroto.kandy.api.services.events2;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.events.Statistics;
import com.ixroto.kandy.events.model.EventType;
import com.ixroto.kandy.util.IdParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HistoryEventsDeletedEvent extends AbstractDeletedEvent {
    private static final String TAG = "KandyHistoryEventsDeletedEvent";
    private Statistics conversation;
    private List<String> eventIds;

    public HistoryEventsDeletedEvent() {
    }

    @Override
    public final void fromJson(JSONObject object) {
        super.fromJson(object);
        // Runs before and apart from the try below, so the conversation is kept even when the
        // events array is missing. It is null when the object lacks the conversation fields.
        this.conversation = AbstractDeletedEvent.parseConversation(object);
        try {
            JSONArray ids = object.getJSONArray("events");
            if (ids != null) {
                this.eventIds = new ArrayList();
                int i = 0;
                while (i < ids.length()) {
                    // Ids that IdParser cannot turn into a UUID are skipped. Kept ids are
                    // rewritten in UUID.toString form, so an upper-case id comes back in lower
                    // case.
                    UUID id = IdParser.parseUuid(ids.getString(i));
                    if (id != null) {
                        this.eventIds.add(id.toString());
                    }
                    i++;
                }
            }
        } catch (JSONException ex) {
            KandyLog.logDebug(TAG, "initFromJson: " + ex.getLocalizedMessage());
        }
    }

    @Override
    public final EventType getEventType() {
        return EventType.HISTORY_EVENTS_DELETED;
    }

    public final List<String> getEventIds() {
        return this.eventIds;
    }

    public final Statistics getConversation() {
        return this.conversation;
    }
}
