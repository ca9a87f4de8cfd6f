package com.ixroto.kandy.api.services.conference;

/** The invitees a room was sent to (ConferenceSuccessfulInvitees). */
public interface SuccessfulInvitees {
}
