package com.ixroto.kandy.api.services.conference;

/** ParticipantLeftEvent as the app reads it. */
public interface ParticipantLeft extends ConferenceEventInfo {
}
