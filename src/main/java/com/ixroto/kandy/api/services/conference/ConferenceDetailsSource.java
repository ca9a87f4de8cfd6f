package com.ixroto.kandy.api.services.conference;

import java.util.List;

/**
 * The {@link ConferenceDetailsSource} interface represents model object that will be passed
 * as a result of the
 * {@link ConferenceRoomService#getConferenceRoomDetails(String, ConferenceDetailsCallback)}
 * operation.
 *
 * {@link ConferenceRoomDetails} is an implementation of this interface.
 *
 * The objects that are implementing this interface are passed in
 * {@link ConferenceDetailsCallback#onDetailsReceived(ConferenceDetailsSource)}
 */
public interface ConferenceDetailsSource extends com.ixroto.kandy.api.services.h.ConferenceDetailsInfo {

  /**
   * The method will return a list of {@link ConferenceParticipant} that are
   * associated with this {@link ConferenceDetailsSource} object.
   *
   * @return The list of participants for this object
   */
  List<ConferenceParticipant> getParticipants();

  /**
   * The method will return a list of ids that represents the administrators of a given object.
   *
   * @return The List of the objects administrators
   */
  List<String> getAdministrators();
}
