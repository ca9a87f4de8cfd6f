/*
 * Event for participants joining a group, with its initiator and the joined participants.
 */
package com.ixroto.kandy.api.services.group;

import com.ixroto.kandy.api.services.calls.UserUri;

import java.util.List;

public interface GroupParticipantsJoined extends GroupParticipantEvent, ParticipantsJoined {
    UserUri getInitiator();

    List<UserUri> getParticipants();
}
