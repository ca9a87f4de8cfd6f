/*
 * Parses an invite event: the parent parser reads the group id, then "inviter" becomes the
 * initiator and the "invitees" array becomes the participant list. The two keys are read in
 * separate try blocks, so a bad inviter does not stop the invitees from being read, and each
 * failure is only logged.
 */
package com.ixroto.kandy.group.event;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.group.GroupParticipantsJoined;
import com.ixroto.kandy.events.model.EventType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupParticipantJoinedMessage extends GroupMessage implements
        GroupParticipantsJoined {

    private UserUri inviter;
    /**
     * Null, not empty, when the "invitees" array is missing or has zero entries, so callers of
     * getParticipants must handle null.
     */
    private List<UserUri> invitees;

    @Override
    public final void fromJson(JSONObject json) {
        super.fromJson(json);

        try {
            String participant = json.getString("inviter");
            inviter = new UserUri(participant);
        } catch (JSONException e) {
            KandyLog.logError("KandyGroupParticipantJoined", "initFromJson:  " + e.getLocalizedMessage(), e);
        } catch (KandyGeneralException e) {
            KandyLog.logError("KandyGroupParticipantJoined", "initFromJson:  " + e.getLocalizedMessage(), e);
        }


        // If one invitee string fails to form a UserUri, the loop stops there: for ["a","bad","c"]
        // the list keeps only a, and later entries are dropped.
        try {
            JSONArray array = json.getJSONArray("invitees");
            if (array.length() > 0) {
                // Sized to the array length, since each entry adds exactly one URI.
                invitees = new ArrayList<UserUri>(array.length());

                for (int i = 0; i < array.length(); i++) {
                    String participant = array.getString(i);
                    UserUri userUri = new UserUri(participant);
                    invitees.add(userUri);
                }
            }
        } catch (JSONException e) {
            KandyLog.logError("KandyGroupParticipantJoined", "initFromJson:  " + e.getLocalizedMessage(), e);
        } catch (KandyGeneralException e) {
            KandyLog.logError("KandyGroupParticipantJoined", "initFromJson:  " + e.getLocalizedMessage(), e);
        }

    }

    @Override
    public final EventType getEventType() {
        return EventType.GROUP_CHAT_GROUP_INVITE_MESSAGE;
    }

    @Override
    public final UserUri getInitiator() {
        return inviter;
    }

    @Override
    public final List<UserUri> getParticipants() {
        return invitees;
    }
}
