package com.ixroto.kandy.api.services.conference;

/** A failed participant action as the app reads it (FailedParticipantAction). */
public interface FailedParticipantActionInfo {
}
