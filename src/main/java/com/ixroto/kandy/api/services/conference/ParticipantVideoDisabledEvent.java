package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.events.model.EventType;

/**
 * An implementation of this interface is returned with a
 * {@link EventType#CONFERENCE_PARTICIPANT_VIDEO_DISABLED} type passed into the
 * {@link ConferenceEventListener#onParticipantVideoDisabled(ParticipantVideoDisabledEvent)} call.
 * <p>
 * Indicates to the application that the conference participant has disabled his video.
 */

public final class ParticipantVideoDisabledEvent extends ConferenceEvent implements ParticipantVideoDisabled
{
  @Override
  public final EventType getEventType()
  {
    // Always CONFERENCE_PARTICIPANT_VIDEO_DISABLED. The ids and the sender are filled by
    // ConferenceEvent.fromJson, so this class adds no state.
    return EventType.CONFERENCE_PARTICIPANT_VIDEO_DISABLED;
  }
}
