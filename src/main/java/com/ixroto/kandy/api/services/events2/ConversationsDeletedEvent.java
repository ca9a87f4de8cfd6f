/*
 * Event listing deleted conversations. fromJson parses the base fields, then turns each entry of
 * the conversations array into an address through parseConversation, and getConversations returns
 * the resulting list.
 */
package com.ixroto.kandy.api.services.events2;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.events.Statistics;
import com.ixroto.kandy.events.model.EventType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationsDeletedEvent extends AbstractDeletedEvent {
    private static final String TAG = "KandyConversationsDeletedEvent";
    /**
     * Null until fromJson finds a conversations array. Entries that parseConversation rejects are
     * left out, so the list may be shorter than the array, or empty.
     */
    private List<Statistics> conversations;

    public ConversationsDeletedEvent() {
    }

    @Override
    public final void fromJson(JSONObject object) {
        super.fromJson(object);
        // A missing array, or an entry that is not an object, throws JSONException, which is only
        // logged. In the second case the entries parsed before it stay in the list.
        try {
            JSONArray conversationsObj = object.getJSONArray("conversations");
            if (conversationsObj != null) {
                this.conversations = new ArrayList();
                int i = 0;
                while (i < conversationsObj.length()) {
                    Statistics s = AbstractDeletedEvent.parseConversation(conversationsObj.getJSONObject(i));
                    if (s != null) {
                        this.conversations.add(s);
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
        return EventType.CONVERSATION_DELETED_EVENT;
    }

    public final List<Statistics> getConversations() {
        return this.conversations;
    }
}
