package com.ixroto.kandy.api.services.conference;

/**
 * An implementation of this interface must be supplied to the
 * {@link ConferenceRoomService#addConferenceListener(ConferenceEventListener)} method. It
 * will receive all events related to Multiparty Conference call operations.
 */
public interface ConferenceEventListener {

  /**
   * Every method must be implemented. Each one takes its own ConferenceEvent subclass, which
   * carries the conference id, participant id and sender parsed by ConferenceEvent.fromJson.
   */
  void onInviteRecieved(ConferenceInviteEvent conferenceInviteEvent);

  void onConferenceRoomRemoved(ConferenceRoomRemovedEvent conferenceRoomRemovedEvent);

  void onParticipantJoinedRoom(ParticipantJoinedEvent participantJoinedEvent);
  
  void onParticipantLeftRoom (ParticipantLeftEvent participantLeftEvent);

  void onParticipantRemoved(ParticipantRemovedEvent participantRemovedEvent);

  void onParticipantNameChanged(ParticipantNameChangedEvent participantNameChangedEvent);

  void onParticipantMute(ParticipantMuteEvent participantMuteEvent);

  void onParticipantUnMute(ParticipantUnmuteEvent participantUnmuteEvent);

  void onParticipantVideoDisabled(ParticipantVideoDisabledEvent participantVideoDisabledEvent);

  void onParticipantVideoEnabled(ParticipantVideoEnabledEvent participantVideoEnabledEvent);

  void onParticipantHold(ParticipantHoldEvent participantHoldEvent);

  void onParticipantUnHold(ParticipantUnholdEvent participantUnholdEvent);
}
