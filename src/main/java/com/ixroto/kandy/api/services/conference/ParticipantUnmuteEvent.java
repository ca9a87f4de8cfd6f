package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.events.model.EventType;

/**
 * An implementation of this interface is returned with a
 * {@link EventType#CONFERENCE_PARTICIPANT_UNMUTE} type passed into the
 * {@link ConferenceEventListener#onParticipantUnMute(ParticipantUnmuteEvent)} call.
 * <p>
 * Indicates to the application that the conference participant has been unmuted by himself, or
 * unmuted by moderator.
 */

public final class ParticipantUnmuteEvent extends ConferenceEvent implements ParticipantUnmuted
{
  /**
   * Always CONFERENCE_PARTICIPANT_UNMUTE. The ids and the sender are filled by
   * ConferenceEvent.fromJson, so this class adds no state.
   */
  @Override
  public final EventType getEventType()
  {
    return EventType.CONFERENCE_PARTICIPANT_UNMUTE;
  }
}
