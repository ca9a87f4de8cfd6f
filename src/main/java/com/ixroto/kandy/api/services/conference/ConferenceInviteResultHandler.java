package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.api.services.events.EventHandler;

/**
 * Conference invitation result handler.
 * Allows to handle events of invitation of conference members.
 */
public abstract class ConferenceInviteResultHandler extends EventHandler{

    /**
     * Gets the successful and the failed invitees together in a single call.
     */
    public abstract void handleInviteResult(ConferenceSuccessfulInvitees dInvitees,
                                            ConferenceFailedInvitees failedInvitees);
}
