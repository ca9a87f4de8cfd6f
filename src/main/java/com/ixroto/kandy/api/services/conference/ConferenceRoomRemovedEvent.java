package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.events.model.EventType;

/**
 * An implementation of this interface is returned with a
 * {@link EventType#CONFERENCE_ROOM_REMOVED} type passed into the
 * {@link ConferenceEventListener#onConferenceRoomRemoved(ConferenceRoomRemovedEvent)} call.
 * <p>
 * Indicates to the application that the Multi-Party conference room was removed.
 */

public final class ConferenceRoomRemovedEvent extends ConferenceEvent implements RoomRemoved

{
  @Override
  public final EventType getEventType() {
    // Always CONFERENCE_ROOM_REMOVED. The conference id and sender come from
    // ConferenceEvent.fromJson.
    return EventType.CONFERENCE_ROOM_REMOVED;
  }


}
