/*
 * Parses a leave event: after the parent reads the group id, "leaver" becomes the initiator and
 * the "admins" array becomes the participant list returned by getParticipants. A missing key is
 * logged as a warning rather than an error, and each admin entry is converted on its own.
 */
package com.ixroto.kandy.group.event;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.group.GroupParticipantLeft;
import com.ixroto.kandy.events.model.EventType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupParticipantLeftMessage extends GroupMessage implements
        GroupParticipantLeft {

    private UserUri leaver;
    /**
     * Exposed as the participant list; it holds the URIs from the "admins" array sent with the
     * leave event.
     */
    private List<UserUri> admins;

    @Override
    public final void fromJson(JSONObject json) {
        super.fromJson(json);

        try {
            String participant = json.getString("leaver");
            leaver = new UserUri(participant);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyGroupParticipantLeft", "initFromJson:  " + e.getLocalizedMessage());
        } catch (KandyGeneralException e) {
            KandyLog.logError("KandyGroupParticipantLeft", "initFromJson:  " + e.getLocalizedMessage(), e);
        }


        try {
            JSONArray array = json.getJSONArray("admins");
            if (array != null) {
                // Created as soon as the array is read, so an empty "admins" array gives an empty
                // list rather than null; it stays null only if reading the array fails.
                admins = new ArrayList<UserUri>();

                for (int i = 0; i < array.length(); i++) {
                    String participant = (String) array.get(i);
                    // A bad URI skips just that entry: ["a","bad","c"] yields [a, c].
                    try {
                        UserUri userUri = new UserUri(participant);
                        admins.add(userUri);
                    } catch (KandyGeneralException e) {
                        KandyLog.logError("KandyGroupParticipantLeft", "initFromJson:  " + e.getLocalizedMessage(), e);
                    }
                }
            }
        } catch (JSONException e) {
            KandyLog.logWarn("KandyGroupParticipantLeft", "initFromJson:  " + e.getLocalizedMessage());
        }

    }

    @Override
    public final EventType getEventType() {
        return EventType.GROUP_CHAT_GROUP_LEAVE_MESSAGE;
    }

    @Override
    public final UserUri getInitiator() {
        return leaver;
    }

    @Override
    public final List<UserUri> getParticipants() {
        return admins;
    }
}
