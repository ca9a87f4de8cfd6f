package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.api.services.events.EventHandler;

import java.util.List;

/**
 * The ParticipantsCallback extends the EventHandler with the
 * onParticipantsReceived method, that handles the successful retrieval of the participants list
 * result from the {@link ConferenceRoomService#getParticipantList(String, List, ParticipantsCallback)} request of 
 * fetching Participants List by id.
 */
public abstract class ParticipantsCallback extends EventHandler {

  /**
   * The onParticipantsReceived will be called in case the participants lists
   * was retrieved successfully.
   *
   * @param participantInfoList - The successful participants list, that in the
   * operation was successfully processed
   *
   * @param failedParticipantInfoList - The failed participants list, that in the operation was not
   * been processed successfully
   */
  public abstract void onParticipantsReceived(List<ConferenceParticipantActionParams> participantInfoList,
                                                 List<FailedParticipantAction> failedParticipantInfoList);
}
