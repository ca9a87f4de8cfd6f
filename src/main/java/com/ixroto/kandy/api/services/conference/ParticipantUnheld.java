package com.ixroto.kandy.api.services.conference;

/** ParticipantUnholdEvent as the app reads it. */
public interface ParticipantUnheld extends ConferenceEventInfo {
}
