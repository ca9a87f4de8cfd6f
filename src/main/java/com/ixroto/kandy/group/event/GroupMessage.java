/*
 * Base parser for group chat events: after the parent event fields are read, the "group_id" string
 * is normalized and stored as a group-typed URI. Subclasses reuse this by calling this fromJson
 * first and then reading their own keys.
 */
package com.ixroto.kandy.group.event;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.AddressType;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.group.GroupParticipantEvent;
import com.ixroto.kandy.events.model.EventType;
import com.ixroto.kandy.events.model.KandyEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMessage extends KandyEvent implements GroupParticipantEvent {

    /**
     * Null when "group_id" is absent or the normalized string is rejected by UserUri; the failure
     * is logged and parsing does not stop.
     */
    private UserUri groupId;

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        try {
            String participant = json.getString("group_id");
            participant = UserUri.normalizeUri(participant);
            groupId = new UserUri(participant, AddressType.GROUP);
        } catch (JSONException e) {
            KandyLog.logError("KandyGroupMessage", "initFromJson:  " + e.getLocalizedMessage(), e);
        } catch (KandyGeneralException e) {
            KandyLog.logError("KandyGroupMessage", "initFromJson:  " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public EventType getEventType() {
        return EventType.GROUP_CHAT_MESSAGE;
    }

    @Override
    public final UserUri getGroupId() {
        return groupId;
    }
}
