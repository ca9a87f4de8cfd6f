package com.ixroto.kandy.api.services.conference;

public interface ConferenceParticipantImpl {
    void fromJson(org.json.JSONObject arg0);
    org.json.JSONObject toJson();
}
