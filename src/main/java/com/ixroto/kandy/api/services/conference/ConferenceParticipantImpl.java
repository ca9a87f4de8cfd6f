/*
 * Holds one conference participant's ID, nickname, call duration in seconds, and audio and video
 * call states, and moves them to and from JSON. fromJson and toJson use the same keys:
 * participant_id, participant_nick_name, call_duration_in_seconds, and a nested call_state object
 * with audio_state and video_state. Each field is read and written in its own try block, so one
 * bad or missing value only logs a warning and the rest are still handled.
 */
package com.ixroto.kandy.api.services.conference;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.events.model.JsonSerializable;

/**
 * Participant is a class that contains data for one participant of conference.
 */
public final class ConferenceParticipantImpl implements ConferenceParticipant, JsonSerializable {

    private String participantId;

    /**
     * Seconds; stays 0 on a new object when the key is missing.
     */
    private int callDuration;

    private String nickName;

    private ParticipantCallState audioState;

    private ParticipantCallState videoState;

    /**
     * Instantiates a new conference participant.
     */
    public ConferenceParticipantImpl() {
    }

    /**
     * Instantiates a new conference participant.
     *
     * @param participant participant id
     */
    public ConferenceParticipantImpl(String participant) {
        // Only the ID is set; nickname and both call states stay null until fromJson runs.
        this.participantId = participant;
    }

    /**
     * Init participant information from JSON
     */
    @Override
    public void fromJson(JSONObject jObj) {

        try {
            // Exception rather than JSONException is caught, so even a null jObj only logs
            // warnings. A missing key keeps the field's previous value.
            this.participantId = jObj.getString("participant_id");
        } catch (Exception e) {
            KandyLog.logWarn("KandyMultiPartyConferenceParticipant",
                             "initFromJson:  " + e.getLocalizedMessage());
        }

        try {
            this.nickName = jObj.getString("participant_nick_name");
        } catch (Exception e) {
            KandyLog.logWarn("KandyMultiPartyConferenceParticipant",
                             "initFromJson:  " + e.getLocalizedMessage());
        }

        try {
            this.callDuration = jObj.getInt("call_duration_in_seconds");
        } catch (Exception e) {
            KandyLog.logWarn("KandyMultiPartyConferenceParticipant",
                             "initFromJson:  " + e.getLocalizedMessage());
        }
        try {
            // Both states are reset to NONE before call_state is read. A missing call_state object
            // or sub-key therefore leaves NONE rather than an old value, and an unknown string
            // also maps to NONE through fromString. Example:
            // {"call_state":{"audio_state":"incoming"}} gives audio INCOMING and video NONE.
            this.audioState = ParticipantCallState.NONE;
            this.videoState = ParticipantCallState.NONE;

            JSONObject callState = jObj.getJSONObject("call_state");

            if (callState.has("audio_state"))
                this.audioState = ParticipantCallState.fromString(callState
                                                                          .getString(
                                                                                  "audio_state"));
            if (callState.has("video_state"))
                this.videoState = ParticipantCallState.fromString(callState
                                                                          .getString(
                                                                                  "video_state"));

        } catch (Exception e) {
            KandyLog.logWarn("KandyMultiPartyConferenceParticipant",
                             "initFromJson:  " + e.getLocalizedMessage());
        }
    }

    @Override
    public String getParticipantId() {
        return this.participantId;
    }

    @Override
    public String getNickname() {
        return this.nickName;
    }

    @Override
    public JSONObject toJson() {
        // Writes the duration as an int and nests the two states under call_state, mirroring the
        // layout fromJson reads.
        JSONObject jObj = new JSONObject();

        try {
            jObj.put("participant_id", this.participantId);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceParticipant",
                             "toJson:  " + e.getLocalizedMessage());
        }
        try {
            jObj.put("participant_nick_name", this.nickName);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceParticipant",
                             "toJson:  " + e.getLocalizedMessage());
        }
        try {
            jObj.put("call_duration_in_seconds", this.callDuration);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceParticipant",
                             "toJson:  " + e.getLocalizedMessage());
        }
        JSONObject callState = new JSONObject();
        try {
            // The enum object is put as is; its text form comes from ParticipantCallState's
            // toString, which is its lowercase name.
            callState.put("audio_state", this.audioState);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceParticipant",
                             "toJson:  " + e.getLocalizedMessage());
        }
        try {
            callState.put("video_state", this.videoState);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceParticipant",
                             "toJson:  " + e.getLocalizedMessage());
        }
        try {
            jObj.put("call_state", callState);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceParticipant",
                             "toJson:  " + e.getLocalizedMessage());
        }
        return jObj;
    }

    @Override
    public ParticipantCallState getAudioState() {
        return audioState;
    }

    @Override
    public ParticipantCallState getVideoState() {
        return videoState;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "KandyMultiPartyConferenceParticipant [mParticipantId=" + this.participantId +
               ", mCallDuration=" + this.callDuration + ", mNickName=" + this.nickName +
               ", mAudioState=" + audioState + ", mVideoState=" + videoState + "]";
    }


}
