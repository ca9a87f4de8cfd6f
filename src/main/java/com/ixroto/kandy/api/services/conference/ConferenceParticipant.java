package com.ixroto.kandy.api.services.conference;

/**
 * KandyMultiPartyConferenceParticipant represents a single participant in a MultiParty Call
 * <p>
 * This class is used in the context of the
 * {@link ConferenceRoomService#getConferenceRoomDetails(String, ConferenceDetailsCallback)}
 * and provides basic information related to the participant in the conference
 * 
 */
public interface ConferenceParticipant extends com.ixroto.kandy.api.services.h.ConferenceParticipantInfo
{
  /**
   * The participantId of this KandyMultiPartyConferenceParticipant
   * 
   * @return The participantId of this ConferenceParticipant
   */
  public String getParticipantId();
  
  /**
   * The Nickname of this KandyMultiPartyConferenceParticipant
   * 
   * @return The nickName associated with this ConferenceParticipant
   */
  public String getNickname();
  
  /**
   * The AudioState of this KandyMultiPartyConferenceParticipant
   * 
   * @return The audio state of this ConferenceParticipant
   */
  public ParticipantCallState getAudioState();
  
  /**
   * The VideoState of this KandyMultiPartyConferenceParticipant
   * 
   * @return The video state of this ConferenceParticipant
   */
  public ParticipantCallState getVideoState();
}
