package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.api.services.events.VoidCallback;

import java.util.List;

/**
 * The interface class represents the Conference Room Service.
 *
 */
public interface ConferenceRoomService extends com.ixroto.kandy.api.KandySdk.Conference {

  /**
   * Use this method to create a conference room and invite the destinations provided in
   * the {@link ConferenceInvitees} parameters.
   *
   * @param inviteVideoOnly - the video only invite flag
   * @param nameDisplayMode - indicates the following properties: none, all, nickname.
   * @param invitees The object holding the invitees to be invited to the conference
   * @param orientation - indicates the default orientation of the conference
   * @param callback The callback to be called with operation status
   */
  void createConference(Boolean inviteVideoOnly, NameDisplayMode nameDisplayMode,
                        ConferenceInvitees invitees, ConferenceOrientation orientation,
                        ConferenceRoomCallback callback);

  /**
   * Performs a request on an existing conference.
   *
   * @param conferenceId The ID of an existing conference
   * @param callback Callback that reports the result of the operation
   */
  void performConferenceRequest(String conferenceId, VoidCallback callback);

  /**
   * The method retrieves the {@link ConferenceRoomDetails} of a given {@link ConferenceRoom}.
   *
   * @param conferenceId - The unique identifier of the {@link ConferenceRoom} that we want
   *                     to get {@link ConferenceRoomDetails}
   * @param callback - Callback that will be passed with
   *                    {@link ConferenceDetailsCallback#onDetailsReceived(ConferenceDetailsSource)} in case of
   *                    successful retrieval of the result.
   */
  void getConferenceRoomDetails(final String conferenceId, ConferenceDetailsCallback callback);

  /**
   * Use this API to get the participants list
   *
   * @param conferenceId The Conference id to get the required data
   * @param participantList participants list for extraction
   * @param callback The callback to be called on operation success or failure
   */
  void getParticipantList(final String conferenceId,
                          List<ConferenceParticipantActionParams> participantList, ParticipantsCallback callback);

  /**
   * Use this method to invite participants to the specific conference.
   *
   * @param id The ID of an existing conference
   * @param parts The conference parts that will carry the information about invitees
   * @param handler {@link ConferenceInviteResultHandler} that will handle the result of the method.
   */
  void inviteParticipants(String id, ConferenceInvitees parts, ConferenceInviteResultHandler handler);

  /**
   * This operation will attempt to remove a conference participant by its id.
   * <p>
   * To discern if the participant was actually removed, the developer should leverage
   * the {@link #addConferenceListener(ConferenceEventListener)} and catch the
   * related event
   *
   * @param conferenceId The ID of an existing conference
   * @param participantId The ID of an existing participant
   * @param callback Callback that reports the result of the operation
   */
  void removeParticipant(String conferenceId, String participantId,
                         VoidCallback callback);

  /**
   * The method will register the input {@link ConferenceEventListener} to receive callbacks
   * from the library
   *
   * @param listener - the listener that should be added
   */
  void addConferenceListener(
      ConferenceEventListener listener);

  /**
   * The method will remove the {@link ConferenceEventListener} from the list of subscribed
   * listeners
   *
   * @param listener - the listener that should be removed from the list
   */
  void removeConferenceListener(
      ConferenceEventListener listener);


  @Override
  default void a(boolean pinRequired, NameDisplayMode nameMode, ConferenceInviteesInfo invitees, ConferenceOrientation orientation, RoomCreatedCallback listener) {
    createConference(pinRequired, nameMode, (ConferenceInvitees) invitees, orientation, listener);
  }

  /** Leaves the room. */
  @Override
  default void a(String conferenceId, com.ixroto.kandy.api.services.events.OperationCallback listener) {
    performConferenceRequest(conferenceId, listener);
  }

  @Override
  default void a(String conferenceId, RoomDetailsCallback listener) {
    getConferenceRoomDetails(conferenceId, listener);
  }

  /** Sends participant actions; ConferenceParticipantActionParams is the only s. */
  @Override
  default void a(String conferenceId, java.util.ArrayList<ParticipantActionInfo> participants, ParticipantActionsCallback listener) {
    List<ConferenceParticipantActionParams> actions = new java.util.ArrayList<>();
    for (ParticipantActionInfo participant : participants) {
      actions.add((ConferenceParticipantActionParams) participant);
    }
    getParticipantList(conferenceId, actions, listener);
  }

  @Override
  default void a(String conferenceId, ConferenceInviteesInfo invitees, InviteResultCallback listener) {
    inviteParticipants(conferenceId, (ConferenceInvitees) invitees, listener);
  }

  /** Joins the room under the given nick name. */
  @Override
  default void a(String conferenceId, String nickName, com.ixroto.kandy.api.services.events.OperationCallback listener) {
    removeParticipant(conferenceId, nickName, listener);
  }

  @Override
  default void a(ConferenceListener listener) {
    addConferenceListener(listener);
  }

  @Override
  default void b(ConferenceListener listener) {
    removeConferenceListener(listener);
  }
}
