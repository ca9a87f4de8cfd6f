package com.ixroto.kandy.api.services.f;

/** Participants who left a group (GroupParticipantLeft) as the app reads them. */
public interface ParticipantsLeft extends ParticipantsChange {
}
