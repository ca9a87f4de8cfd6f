package com.ixroto.kandy.api.services.conference;

/** ParticipantUnmuteEvent as the app reads it. */
public interface ParticipantUnmuted extends ConferenceEventInfo {
}
