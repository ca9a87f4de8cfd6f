/*
 * Conference event for a participant being muted; all parsing is inherited, and only the type
 * CONFERENCE_PARTICIPANT_MUTE is added.
 */
package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.events.model.EventType;

/** Conference Participant mute event */
public final class ParticipantMuteEvent extends ConferenceEvent implements ParticipantMuted {

    /** {@inheritDoc} */
    @Override
    public EventType getEventType() {

        return EventType.CONFERENCE_PARTICIPANT_MUTE;
    }

}
