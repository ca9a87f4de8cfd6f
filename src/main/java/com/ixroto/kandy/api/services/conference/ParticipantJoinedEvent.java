/*
 * Conference event for a participant joining the room; parsing comes entirely from
 * ConferenceEvent, and only the type CONFERENCE_PARTICIPANT_JOINED_ROOM is added.
 */
package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.events.model.EventType;

/** Conference Participant joined event */
public final class ParticipantJoinedEvent extends ConferenceEvent implements ParticipantJoined {

    /** {@inheritDoc} */
    @Override
    public EventType getEventType() {
        return EventType.CONFERENCE_PARTICIPANT_JOINED_ROOM;
    }

}
