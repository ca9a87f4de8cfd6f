package com.ixroto.kandy.api.services.conference;

/** Conference room details as the app reads them (ConferenceRoomDetails). */
public interface ConferenceRoomDetailsInfo extends ConferenceDetailsSource {
    void setConferenceRoom(ConferenceRoom conferenceRoom);

    void setInvitees(ConferenceInvitees invitees);

    void fromJson(org.json.JSONObject json);

    ConferenceRoom getConferenceRoom();

    ConferenceInvitees getInvitees();

    /** ConferenceRoom is the only af. */
    default void a(ConferenceRoomInfo room) {
        setConferenceRoom((ConferenceRoom) room);
    }

    /** ConferenceInvitees is the only p. */
    default void a(ConferenceInviteesInfo invitees) {
        setInvitees((ConferenceInvitees) invitees);
    }

    default void a(org.json.JSONObject json) {
        fromJson(json);
    }

    default ConferenceRoomInfo d() {
        return getConferenceRoom();
    }

    /** The invitees; null for a room this user was invited to. */
    default ConferenceInviteesInfo e() {
        return getInvitees();
    }
}
