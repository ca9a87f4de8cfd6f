package com.ixroto.kandy.api.services.conference;

/** A participant action as the app sends it (ConferenceParticipantActionParams). */
public interface ParticipantActionInfo {
}
