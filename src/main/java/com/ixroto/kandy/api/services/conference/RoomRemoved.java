package com.ixroto.kandy.api.services.conference;

/** ConferenceRoomRemovedEvent as the app reads it. */
public interface RoomRemoved extends ConferenceEventInfo {
}
