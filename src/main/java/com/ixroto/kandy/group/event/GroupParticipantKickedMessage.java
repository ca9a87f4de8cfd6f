/*
 * Parses a removal event: after the parent parser reads the group id, "booter" becomes the
 * initiator and each string in the "booted" array becomes a removed participant. Each key has its
 * own try block, so a failure on one is logged and the other is still read.
 */
package com.ixroto.kandy.group.event;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.group.GroupParticipantKicked;
import com.ixroto.kandy.events.model.EventType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupParticipantKickedMessage extends GroupMessage implements
        GroupParticipantKicked {

    /**
     * Null if "booter" is missing or is not a valid user URI.
     */
    private UserUri booter;
    /**
     * Left null when "booted" is absent or empty, so callers of getParticipants must handle null.
     */
    private List<UserUri> booted;

    @Override
    public final void fromJson(JSONObject json) {
        super.fromJson(json);

        try {
            String participant = json.getString("booter");
            booter = new UserUri(participant);
        } catch (JSONException e) {
            KandyLog.logError("KandyGroupParticipantKicked", "initFromJson:  " + e.getLocalizedMessage(), e);
        } catch (KandyGeneralException e) {
            KandyLog.logError("KandyGroupParticipantKicked", "initFromJson:  " + e.getLocalizedMessage(), e);
        }


        // Any entry that throws ends the loop; entries before it stay in the list, so
        // ["a","b","bad"] yields [a, b].
        try {
            JSONArray array = json.getJSONArray("booted");
            if (array.length() > 0) {
                booted = new ArrayList<UserUri>(array.length());

                for (int i = 0; i < array.length(); i++) {
                    String participant = array.getString(i);
                    UserUri userUri = new UserUri(participant);
                    booted.add(userUri);
                }
            }
        } catch (JSONException e) {
            KandyLog.logError("KandyGroupParticipantKicked", "initFromJson:  " + e.getLocalizedMessage(), e);
        } catch (KandyGeneralException e) {
            KandyLog.logError("KandyGroupParticipantKicked", "initFromJson:  " + e.getLocalizedMessage(), e);
        }

    }

    @Override
    public final EventType getEventType() {
        return EventType.GROUP_CHAT_GROUP_BOOT_MESSAGE;
    }

    @Override
    public final UserUri getInitiator() {
        return booter;
    }

    @Override
    public final List<UserUri> getParticipants() {
        return booted;
    }
}
