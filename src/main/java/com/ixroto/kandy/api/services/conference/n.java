package com.ixroto.kandy.api.services.conference;

/** Result of inviting users to a conference room. */
public interface n {
    void a(aj successfulInvitees, com.ixroto.kandy.api.services.h.k failedInvitees);

    void a(int responseCode, String err);
}
