/*
 * Narrows each ConferenceEventListener callback to an app event type. For each SDK callback a
 * default overload casts the event and forwards it to the abstract method of the same name, so
 * implementers write only the twelve app-typed methods. Each default needs the delivered event to
 * also implement the matching app interface; otherwise the cast throws ClassCastException.
 */
package com.ixroto.kandy.api.services.conference;

/** A conference listener as the app writes it: each event under its app type. */
public interface ConferenceListener extends ConferenceEventListener {
    /**
     * These share names with the SDK callbacks, and only the parameter type selects the overload,
     * so renaming one here breaks the forwarding below.
     */
    void onInviteRecieved(ConferenceInvite event);

    void onConferenceRoomRemoved(RoomRemoved event);

    void onParticipantJoinedRoom(ParticipantJoined event);

    void onParticipantLeftRoom(ParticipantLeft event);

    void onParticipantRemoved(ParticipantRemoved event);

    void onParticipantNameChanged(ParticipantNameChanged event);

    void onParticipantMute(ParticipantMuted event);

    void onParticipantUnMute(ParticipantUnmuted event);

    void onParticipantVideoDisabled(ParticipantVideoDisabled event);

    void onParticipantVideoEnabled(ParticipantVideoEnabled event);

    void onParticipantHold(ParticipantHeld event);

    void onParticipantUnHold(ParticipantUnheld event);

    @Override
    default void onInviteRecieved(ConferenceInviteEvent event) {
        onInviteRecieved((ConferenceInvite) event);
    }

    @Override
    default void onConferenceRoomRemoved(ConferenceRoomRemovedEvent event) {
        onConferenceRoomRemoved((RoomRemoved) event);
    }

    @Override
    default void onParticipantJoinedRoom(ParticipantJoinedEvent event) {
        onParticipantJoinedRoom((ParticipantJoined) event);
    }

    @Override
    default void onParticipantLeftRoom(ParticipantLeftEvent event) {
        onParticipantLeftRoom((ParticipantLeft) event);
    }

    @Override
    default void onParticipantRemoved(ParticipantRemovedEvent event) {
        onParticipantRemoved((ParticipantRemoved) event);
    }

    @Override
    default void onParticipantNameChanged(ParticipantNameChangedEvent event) {
        onParticipantNameChanged((ParticipantNameChanged) event);
    }

    @Override
    default void onParticipantMute(ParticipantMuteEvent event) {
        onParticipantMute((ParticipantMuted) event);
    }

    @Override
    default void onParticipantUnMute(ParticipantUnmuteEvent event) {
        onParticipantUnMute((ParticipantUnmuted) event);
    }

    @Override
    default void onParticipantVideoDisabled(ParticipantVideoDisabledEvent event) {
        onParticipantVideoDisabled((ParticipantVideoDisabled) event);
    }

    @Override
    default void onParticipantVideoEnabled(ParticipantVideoEnabledEvent event) {
        onParticipantVideoEnabled((ParticipantVideoEnabled) event);
    }

    @Override
    default void onParticipantHold(ParticipantHoldEvent event) {
        // Hold and unhold events map to ParticipantHeld and ParticipantUnheld.
        onParticipantHold((ParticipantHeld) event);
    }

    @Override
    default void onParticipantUnHold(ParticipantUnholdEvent event) {
        onParticipantUnHold((ParticipantUnheld) event);
    }
}
