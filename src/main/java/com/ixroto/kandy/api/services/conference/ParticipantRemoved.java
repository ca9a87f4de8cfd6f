package com.ixroto.kandy.api.services.conference;

/** ParticipantRemovedEvent as the app reads it. */
public interface ParticipantRemoved extends ConferenceEventInfo {
}
