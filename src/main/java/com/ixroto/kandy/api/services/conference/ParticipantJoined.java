package com.ixroto.kandy.api.services.conference;

/** ParticipantJoinedEvent as the app reads it. */
public interface ParticipantJoined extends ConferenceEventInfo {
}
