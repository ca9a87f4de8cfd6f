package com.ixroto.kandy.api.services.group;

/** Participants who joined a group (GroupParticipantsJoined) as the app reads them. */
public interface ParticipantsJoined extends com.ixroto.kandy.api.services.f.ParticipantsChange {
}
