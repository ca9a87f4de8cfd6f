package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.api.services.events.EventHandler;

/**
 * The {@link ConferenceRoomCallback} class extends the {@link EventHandler} class with
 * onRoomReceived method, that will return the current {@link ConferenceRoom} from a current request of
 * creating a conference.
 */
public abstract class ConferenceRoomCallback extends EventHandler {

  /**
   * The onRoomReceived will be called in case the {@link ConferenceRoom} result
   * was retrieved successfully.
   *
   * @param conferenceRoom - The ConferenceRoom object result for the current request.
   * @param successfulInvitees - The successful invitees, that in the operation was successfully processed.
   * @param failedInvitees - The failed invitees, that in the operation was failed to
   *                         process.
   */
  public abstract void onRoomReceived(ConferenceRoom conferenceRoom,
                                      ConferenceSuccessfulInvitees successfulInvitees,
                                      ConferenceFailedInvitees failedInvitees);
}
