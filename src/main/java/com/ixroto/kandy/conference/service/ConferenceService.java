package com.ixroto.kandy.conference.service;

import com.ixroto.kandy.api.services.conference.ConferenceDetailsCallback;
import com.ixroto.kandy.api.services.conference.ConferenceEventListener;
import com.ixroto.kandy.api.services.conference.ConferenceInviteResultHandler;
import com.ixroto.kandy.api.services.conference.ConferenceInvitees;
import com.ixroto.kandy.api.services.conference.ConferenceOrientation;
import com.ixroto.kandy.api.services.conference.ConferenceParticipantActionParams;
import com.ixroto.kandy.api.services.conference.ConferenceRoomCallback;
import com.ixroto.kandy.api.services.conference.NameDisplayMode;
import com.ixroto.kandy.api.services.conference.ParticipantsCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;

import java.util.List;

/**
 * Manages multi party conferences between 2 or more users.
 */
public interface ConferenceService {

    /**
     * Register a handler for receiving incoming conference-related event notifications.<br>
     *
     * @param listener handler for receiving incoming conference-related event notifications.
     */
    void registerNotificationListener(ConferenceEventListener listener);

    /**
     * Unregisters a Conference notification handler<br>
     *
     * @param listener The listener to unregister.
     */
    void unregisterNotificationListener(ConferenceEventListener listener);

    /**
     * Creates a new conference room<br>
     *
     * @param isNmeDisplayNumber Whether the number is displayed instead of the name.
     * @param nameDisplayMode    How the name or number of the participant is shown.
     * @param conferenceInvitees List of the invited users.
     * @param orientation        The orientation of the conference room.
     * @param callback           The client implementation of the {@link ConferenceRoomCallback}
     */
    void createConferenceRoom(Boolean isNmeDisplayNumber, NameDisplayMode nameDisplayMode, ConferenceInvitees conferenceInvitees, ConferenceOrientation orientation, ConferenceRoomCallback callback);

    /**
     * Ends the Conference room<br>
     *
     * @param conferenceId The conference to end.<br>
     * @param callback     The client implementation of the {@link VoidCallback}.
     */
    void endConferenceRoom(String conferenceId, VoidCallback callback);

    /**
     * Joins a Conference<br>
     *
     * @param conferenceId The conference to join.<br>
     * @param pinCode      The PIN code of the conference room.<br>
     * @param callback     The client implementation of the {@link VoidCallback}.
     */
    void joinConferenceRoom(String conferenceId, String pinCode, VoidCallback callback);


    /**
     * Invites new participants to an existing Conference<br>
     *
     * @param conferenceId         the conference ID to invite to.<br>
     * @param conferenceInvitees   invitees list
     * @param conferenceInviteResultHandler conference invitees result
     */
    void inviteParticipants(String conferenceId, ConferenceInvitees conferenceInvitees, ConferenceInviteResultHandler conferenceInviteResultHandler);

    /**
     * Retrieves the current details for an existing conference room.<br>
     *
     * @param callback     The client implementation of the {@link ConferenceDetailsCallback}.<br>
     * @param conferenceId to retrieve the details of.<br>
     */
    void getConferenceRoomDetails(String conferenceId, ConferenceDetailsCallback callback);


    /**
     * Modify the state of participants in an existing conference<br>
     *
     * @param conferenceId        the conference ID to update.
     * @param participantsActions list of participant actions
     * @param callback            The client implementation of the {@link ParticipantsCallback}.
     */
    void updateParticipantActions(String conferenceId, List<ConferenceParticipantActionParams> participantsActions, ParticipantsCallback callback);

}
