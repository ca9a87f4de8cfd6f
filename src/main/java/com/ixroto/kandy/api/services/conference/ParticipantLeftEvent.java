/*
 * Conference event for a participant leaving the room; all parsing is inherited, and only the type
 * CONFERENCE_PARTICIPANT_LEFT_ROOM is added.
 */
package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.events.model.EventType;

/** Conference participant left event */
public final class ParticipantLeftEvent extends ConferenceEvent implements ParticipantLeft {

    /** {@inheritDoc} */
    @Override
    public EventType getEventType() {
        return EventType.CONFERENCE_PARTICIPANT_LEFT_ROOM;
    }
}
