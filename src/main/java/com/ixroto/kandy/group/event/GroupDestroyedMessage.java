/*
 * Parses a group-destroyed event: the parent parser reads the group id, then the "eraser" field
 * becomes a user URI, and the event reports the group-destroyed type.
 */
package com.ixroto.kandy.group.event;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.group.GroupChatEvent;
import com.ixroto.kandy.events.model.EventType;

import org.json.JSONException;
import org.json.JSONObject;

public final class GroupDestroyedMessage extends GroupMessage implements GroupChatEvent {

    /**
     * Stays null if the "eraser" key is missing or its value cannot form a UserUri; either failure
     * is only logged and parsing goes on.
     */
    private UserUri eraser;

    @Override
    public final void fromJson(JSONObject json) {
        super.fromJson(json);
        try {
            String participant = json.getString("eraser");
            eraser = new UserUri(participant);
        } catch (JSONException e) {
            KandyLog.logError("KandyGroupDestroyed", "initFromJson:  " + e.getLocalizedMessage(), e);
        } catch (KandyGeneralException e) {
            KandyLog.logError("KandyGroupDestroyed", "initFromJson:  " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public final EventType getEventType() {
        return EventType.GROUP_CHAT_GROUP_DESTROYED_MESSAGE;
    }
}
