package com.ixroto.kandy.api.services.group;

import com.ixroto.kandy.api.services.calls.UserUri;

/** A group participant as the app reads it (GroupParticipant). */
public interface GroupParticipantInfo {
    UserUri getParticipant();

    boolean isAdmin();

    boolean isMuted();

    void setAdmin(boolean admin);

    void setMuted(boolean muted);

    /** The participant's record. */
    default com.ixroto.kandy.api.services.calls.UserAddress getRecord() {
        return com.ixroto.kandy.api.ApiAdapters.record(getParticipant());
    }
}
