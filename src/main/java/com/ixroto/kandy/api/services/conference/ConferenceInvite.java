package com.ixroto.kandy.api.services.conference;

/** ConferenceInviteEvent as the app reads it. */
public interface ConferenceInvite extends ConferenceEventInfo {
    ConferenceRoom getInvite();

    /** The room the invite is for. */
    default ConferenceRoomInfo k() {
        return getInvite();
    }
}
