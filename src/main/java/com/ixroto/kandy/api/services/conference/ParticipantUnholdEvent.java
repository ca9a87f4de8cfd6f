package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.events.model.EventType;

/**
 * An implementation of this interface is returned with a
 * {@link EventType#CONFERENCE_PARTICIPANT_UNHOLD} type passed into the
 * {@link ConferenceEventListener#onParticipantUnHold(ParticipantUnholdEvent)} call.
 * <p>
 * Indicates to the application that the conference participant has been unheld in the call
 */

public final class ParticipantUnholdEvent extends ConferenceEvent implements ParticipantUnheld
{
  /**
   * @see ConferenceEvent#getEventType()
   */
  @Override
  public final EventType getEventType()
  {
    // Always CONFERENCE_PARTICIPANT_UNHOLD. The conference and participant ids come from the
    // shared parsing in ConferenceEvent.
    return EventType.CONFERENCE_PARTICIPANT_UNHOLD;
  }
}
