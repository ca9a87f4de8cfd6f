/*
 * Represents a group-call invitation in the timeline. It never merges, hides the address-book
 * picker and reports INVITE_BY_CALL from both type getters, while reusing the parent's room
 * handling. Activating it calls joinRoom, which dials the room the parent parsed from the message
 * data. getConferenceId separately digs the conference id out of that same data.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.Buddy;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.tortanor.ui.BaseKandyActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invite event for a group call; activating it joins the conference room.
 */
public final class ChatInviteByCallEvent extends ChatInviteEvent {
    public ChatInviteByCallEvent(@NonNull Buddy buddy, String name) {
        super(buddy, name);
    }

    public ChatInviteByCallEvent() {
        super();
    }

    @Override
    public final ContactListAdapter.DisplayMode getAddressBookFilter() {
        return ContactListAdapter.DisplayMode.NONE;
    }

    @NonNull
    @Override
    public final EventType getType() {
        return EventType.INVITE_BY_CALL;
    }

    @NonNull
    @Override
    public final EventType getEventType() {
        return EventType.INVITE_BY_CALL;
    }

    @Override
    public final void startAction(BaseKandyActivity baseKandyActivity) {
        // The activity argument is unused; joining relies only on the invite field held by the
        // parent.
        joinRoom();
    }

    @Override
    public final boolean canMerge() {
        return false;
    }

    public final String getConferenceId() {
        // Expects data shaped like {"conference_details":{"conference_id":"..."}}; invalid JSON or
        // a missing key lands in the catch, and the method returns null.
        try {
            JSONObject jsonObject = new JSONObject(getContent().getData());
            jsonObject = jsonObject.getJSONObject("conference_details");
            return jsonObject.getString("conference_id");
        } catch (JSONException e) {
            LogManager.logger.info("ChatInviteByCallEvent:getConferenceId JSONException " + e);
        }
        return null;
    }

    @NonNull
    @Override
    public final String getSubtitle() {
        // Fills the group-call format string with the display name, so this subtitle, and the
        // inherited label built from it, differ from the parent's app-name text.
        return String.format(KandyApplication.getInstance().getAppContext().getString(R.string.text_timeline_group_call_by), getDisplayName());
    }
}
