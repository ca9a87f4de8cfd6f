/*
 * Conference invitation event that reads the invited room from the same JSON object after the base
 * event parsing. getInvite returns null until fromJson has run.
 */
package com.ixroto.kandy.api.services.conference;

import org.json.JSONObject;

import com.ixroto.kandy.events.model.EventType;

/** Conference invitation event */
public final class ConferenceInviteEvent extends ConferenceEvent implements ConferenceInvite {
    private ConferenceRoom invite;

    /** {@inheritDoc} */
    @Override
    public void fromJson(JSONObject jObj) {
        super.fromJson(jObj);

        // A fresh room is made on each call, so a repeated fromJson replaces the room instead of
        // merging into it.
        this.invite = new ConferenceRoom();
        invite.fromJson(jObj);
    }

    /** {@inheritDoc} */
    @Override
    public EventType getEventType() {
        return EventType.CONFERENCE_INVITE;
    }

    /**
     * Getter for Conference Room Information
     *
     * @return The conference room
     */
    public ConferenceRoom getInvite() {
        return invite;
    }

}
