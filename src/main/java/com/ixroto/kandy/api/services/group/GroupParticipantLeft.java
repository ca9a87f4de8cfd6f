/*
 * Event for participants leaving a group, with its initiator and the participants who left.
 */
package com.ixroto.kandy.api.services.group;

import com.ixroto.kandy.api.services.calls.UserUri;

import java.util.List;

public interface GroupParticipantLeft extends GroupParticipantEvent, com.ixroto.kandy.api.services.f.ParticipantsLeft {
    UserUri getInitiator();

    List<UserUri> getParticipants();
}
