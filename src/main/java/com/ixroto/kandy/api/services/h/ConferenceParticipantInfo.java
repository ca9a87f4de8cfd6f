package com.ixroto.kandy.api.services.h;

import com.ixroto.kandy.api.services.conference.ParticipantCallState;

/** A conference participant as the app reads it (ConferenceParticipant). */
public interface ConferenceParticipantInfo {
    String getParticipantId();

    String getNickname();

    ParticipantCallState getAudioState();

    ParticipantCallState getVideoState();

    default String b() {
        return getParticipantId();
    }

    default ParticipantCallState d() {
        return getAudioState();
    }

    default ParticipantCallState e() {
        return getVideoState();
    }

    /** The participant's user name is its id. */
    default String getUsername() {
        return getParticipantId();
    }
}
