package com.ixroto.kandy.api.services.conference;

/** ParticipantHoldEvent as the app reads it. */
public interface ParticipantHeld extends ConferenceEventInfo {
}
