package com.ixroto.kandy.api.services.f;

/** Participants kicked from a group (GroupParticipantKicked) as the app reads them. */
public interface ParticipantsKicked extends ParticipantsChange {
}
