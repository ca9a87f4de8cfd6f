package com.ixroto.kandy.api.services.conference;

/** ParticipantVideoDisabledEvent as the app reads it. */
public interface ParticipantVideoDisabled extends ConferenceEventInfo {
}
