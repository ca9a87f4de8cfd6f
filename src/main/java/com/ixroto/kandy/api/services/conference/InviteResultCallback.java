/*
 * Adapts ConferenceInviteResultHandler so subclasses implement only the two a overloads: the
 * invite result goes to a(successful, failed), and an error event goes to a(code, err).
 */
package com.ixroto.kandy.api.services.conference;

/** Result of inviting users to a conference room. */
public abstract class InviteResultCallback extends ConferenceInviteResultHandler {
    public abstract void a(SuccessfulInvitees successfulInvitees, com.ixroto.kandy.api.services.h.FailedInvitees failedInvitees);

    public abstract void a(int responseCode, String err);

    @Override
    public void handleInviteResult(ConferenceSuccessfulInvitees successfulInvitees, ConferenceFailedInvitees failedInvitees) {
        // The Conference invitee objects are passed on unchanged as the app's invitee types.
        a(successfulInvitees, failedInvitees);
    }

    @Override
    public void handleEvent(int responseCode, String err) {
        a(responseCode, err);
    }
}
