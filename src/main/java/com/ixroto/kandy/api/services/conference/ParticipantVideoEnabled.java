package com.ixroto.kandy.api.services.conference;

/** ParticipantVideoEnabledEvent as the app reads it. */
public interface ParticipantVideoEnabled extends ConferenceEventInfo {
}
