/*
 * Conference event for a participant's name change. On top of the base ConferenceEvent fields, it
 * reads the new name from the nickname key and adds it to toString.
 */
package com.ixroto.kandy.api.services.conference;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.events.model.EventType;

/**
 * The Class ParticipantNameChangedEvent. Contains details of conference participant name change
 */
public final class ParticipantNameChangedEvent extends ConferenceEvent implements ParticipantNameChanged {

    String newName;

    /** {@inheritDoc} */
    @Override
    public void fromJson(JSONObject jObj) {
        super.fromJson(jObj);
        // Runs after the base parse. If nickname is missing, newName keeps its previous value
        // (null on a new object), and the warning includes the exception.
        try {
            this.newName = jObj.getString("nickname");
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceParticipantNameChanged",
                             "initFromJson:  " + e.getLocalizedMessage(), e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public EventType getEventType() {
        return EventType.CONFERENCE_PARTICIPANT_NAME_CHANGE;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return super.toString() + " [mNewName=" + this.newName + "]";
    }
}
