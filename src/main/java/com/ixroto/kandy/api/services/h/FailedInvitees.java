package com.ixroto.kandy.api.services.h;

/** The invitees a room could not be sent to (ConferenceFailedInvitees). */
public interface FailedInvitees {
}
