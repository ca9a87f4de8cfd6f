/*
 * Adapts ConferenceRoomCallback so subclasses implement only the two a overloads: the created room
 * with its successful and failed invitees goes to the three-argument a, and an error event goes to
 * a(code, err).
 */
package com.ixroto.kandy.api.services.conference;

/** The result of creating a room, as the app takes it. */
public abstract class RoomCreatedCallback extends ConferenceRoomCallback {
    public abstract void a(ConferenceRoomInfo createdRoom, SuccessfulInvitees inviteesSuccessfull, com.ixroto.kandy.api.services.h.FailedInvitees failedInvites);

    public abstract void a(int responseCode, String err);

    @Override
    public void onRoomReceived(ConferenceRoom conferenceRoom, ConferenceSuccessfulInvitees successfulInvitees, ConferenceFailedInvitees failedInvitees) {
        // The SDK objects are handed over unchanged as the app types.
        a(conferenceRoom, successfulInvitees, failedInvitees);
    }

    @Override
    public void handleEvent(int responseCode, String err) {
        a(responseCode, err);
    }
}
