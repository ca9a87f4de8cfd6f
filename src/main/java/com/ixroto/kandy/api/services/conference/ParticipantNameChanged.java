package com.ixroto.kandy.api.services.conference;

/** ParticipantNameChangedEvent as the app reads it. */
public interface ParticipantNameChanged extends ConferenceEventInfo {
}
