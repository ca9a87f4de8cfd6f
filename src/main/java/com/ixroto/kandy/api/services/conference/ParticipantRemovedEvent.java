package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.events.model.EventType;

/**
 * An implementation of this interface is returned with a
 * {@link EventType#CONFERENCE_PARTICIPANT_REMOVED} type passed into the
 * {@link ConferenceEventListener#onParticipantRemoved(ParticipantRemovedEvent)} call.
 * <p>
 * Indicates to the application that a participant has been removed from the Multi-Party Conference.
 */

public final class ParticipantRemovedEvent extends ConferenceEvent implements ParticipantRemoved

{
  /**
   * Fixed type tag. All data is parsed by ConferenceEvent.fromJson, so this class adds no state of
   * its own.
   */
  @Override
  public final EventType getEventType() {
    return EventType.CONFERENCE_PARTICIPANT_REMOVED;
  }


}
