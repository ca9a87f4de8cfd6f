package com.ixroto.kandy.api.services.conference;

/** ParticipantMuteEvent as the app reads it. */
public interface ParticipantMuted extends ConferenceEventInfo {
}
