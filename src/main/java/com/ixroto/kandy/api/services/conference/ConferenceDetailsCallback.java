package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.api.services.events.EventHandler;

/**
 * The {@link ConferenceDetailsCallback} extends the {@link EventHandler} with the 
 * onDetailsReceived method, that handles the successful retrieval of the {@link ConferenceDetailsSource}
 * result from the {@link ConferenceRoomService#getConferenceRoomDetails(String, ConferenceDetailsCallback)} request of 
 * fetching Room Details.
 */
public abstract class ConferenceDetailsCallback extends EventHandler {

  /**
   * The onDetailsReceived will be called in case the {@link ConferenceDetailsSource} result
   * was retrieved successfully.
   *
   * @param conferenceDetailsSource - The ConferenceDetailsSource object result for the
   *                                    {@link ConferenceRoomService#getConferenceRoomDetails(String, ConferenceDetailsCallback)} method
   */
  public abstract void onDetailsReceived(ConferenceDetailsSource conferenceDetailsSource);
}
