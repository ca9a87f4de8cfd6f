/*
 * Pairs a participant ID with an action to take on that participant, and writes them as a JSON
 * object with the keys participant_id and action. Both values come only from the constructor, as
 * the class has no setters.
 */
package com.ixroto.kandy.api.services.conference;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.events.model.JsonSerializable;

/**
 * Class that holds parameters for participate action.
 */
public final class ConferenceParticipantActionParams implements JsonSerializable, ParticipantActionInfo {

    // Participant ID
    private String participantId;

    // Action type
    private ParticipantAction action;

    /**
     * Instantiates a new participate action parameters.
     *
     * @param participant Participant ID
     * @param actionType One of:
     * @see com.ixroto.kandy.api.services.conference.ParticipantAction
     */
    public ConferenceParticipantActionParams(String participant,
                                             ParticipantAction actionType) {
        this.participantId = participant;
        this.action = actionType;
    }

    @Override
    public void fromJson(JSONObject jObj) {

    }

    @Override
    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        // Each key is put in its own try, so a failure on one still leaves the other in the
        // result.
        try {
            jObj.put("participant_id", this.participantId);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceParticipantActionParmas",
                             "toJson:  " + e.getLocalizedMessage());
        }
        try {
            // The action enum object is stored as is; its text form in the JSON depends on
            // ParticipantAction's toString.
            jObj.put("action", this.action);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceParticipantActionParmas",
                             "toJson:  " + e.getLocalizedMessage());
        }

        return jObj;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "ParticipantActionParmas [ParticipantId=" + this.participantId + ", ActionType=" +
               this.action + "]";
    }

}
