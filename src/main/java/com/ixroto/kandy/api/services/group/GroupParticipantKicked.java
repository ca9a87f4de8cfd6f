/*
 * Event for participants removed from a group, naming who removed them and whom.
 */
package com.ixroto.kandy.api.services.group;

import com.ixroto.kandy.api.services.calls.UserUri;

import java.util.List;

public interface GroupParticipantKicked extends GroupParticipantEvent, com.ixroto.kandy.api.services.f.ParticipantsKicked {
    UserUri getInitiator();

    List<UserUri> getParticipants();
}
