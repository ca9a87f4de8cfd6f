/*
 * Conference event reporting that a participant was put on hold; it adds nothing to the base event
 * except its type, CONFERENCE_PARTICIPANT_HOLD.
 */
package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.events.model.EventType;

/** Conference Participant hold event */
public final class ParticipantHoldEvent extends ConferenceEvent implements ParticipantHeld {


    /** {@inheritDoc} */
    @Override
    public EventType getEventType() {

        return EventType.CONFERENCE_PARTICIPANT_HOLD;
    }


}
