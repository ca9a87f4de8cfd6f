package com.ixroto.kandy.api.services.conference;

public interface g {
    void a(af createdRoom, aj inviteesSuccessfull, com.ixroto.kandy.api.services.h.k failedInvites);
    void a(int responseCode, String err);
}
