/*
 * Participant entry of a Group: an address fixed at construction, plus mute and admin flags that
 * start false and change only through their setters.
 */
package com.ixroto.kandy.api.services.group;

import com.ixroto.kandy.api.services.calls.UserUri;

public final class GroupParticipant implements GroupParticipantInfo {
    private boolean admin;
    private boolean muted;
    private UserUri participant;

    /**
     * The address is stored as given, and no setter replaces it later.
     */
    public GroupParticipant(UserUri participantInfo) {
        this.participant = participantInfo;
        this.muted = false;
        this.admin = false;
    }

    public final void setMuted(boolean muted) {
        this.muted = muted;
    }

    public final boolean isMuted() {
        return this.muted;
    }

    public final void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public final boolean isAdmin() {
        return this.admin;
    }

    public final UserUri getParticipant() {
        return this.participant;
    }

    @Override
    public final String toString() {
        return "KandyGroupChatParticipant [mParticipant=" + this.participant + ", isMuted=" + this.muted + ", isAdmin=" + this.admin + "]";
    }
}
