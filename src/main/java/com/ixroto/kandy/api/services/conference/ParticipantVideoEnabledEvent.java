package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.events.model.EventType;

/**
 * An implementation of this interface is returned with a
 * {@link EventType#CONFERENCE_PARTICIPANT_VIDEO_ENABLE} type passed into the
 * {@link ConferenceEventListener#onParticipantVideoEnabled(ParticipantVideoEnabledEvent)} call.
 * <p>
 * Indicates to the application that the conference participant has enabled his video.
 */
public final class ParticipantVideoEnabledEvent extends ConferenceEvent implements ParticipantVideoEnabled
{
  /**
   * @see ConferenceEvent#getEventType()
   */
  @Override
  public final EventType getEventType()
  {
    // The constant is CONFERENCE_PARTICIPANT_VIDEO_ENABLE, without a trailing D. The ids come from
    // ConferenceEvent.fromJson.
    return EventType.CONFERENCE_PARTICIPANT_VIDEO_ENABLE;
  }
}
