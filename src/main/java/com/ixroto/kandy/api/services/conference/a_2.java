package com.ixroto.kandy.api.services.conference;

/** A conference listener as the app writes it: each event under its app type. */
public interface a_2 extends ConferenceEventListener {
    void onInviteRecieved(m event);

    void onConferenceRoomRemoved(ai event);

    void onParticipantJoinedRoom(w event);

    void onParticipantLeftRoom(x event);

    void onParticipantRemoved(aa event);

    void onParticipantNameChanged(z event);

    void onParticipantMute(y event);

    void onParticipantUnMute(ac event);

    void onParticipantVideoDisabled(ad event);

    void onParticipantVideoEnabled(ae event);

    void onParticipantHold(v event);

    void onParticipantUnHold(ab event);

    @Override
    default void onInviteRecieved(ConferenceInviteEvent event) {
        onInviteRecieved((m) event);
    }

    @Override
    default void onConferenceRoomRemoved(ConferenceRoomRemovedEvent event) {
        onConferenceRoomRemoved((ai) event);
    }

    @Override
    default void onParticipantJoinedRoom(ParticipantJoinedEvent event) {
        onParticipantJoinedRoom((w) event);
    }

    @Override
    default void onParticipantLeftRoom(ParticipantLeftEvent event) {
        onParticipantLeftRoom((x) event);
    }

    @Override
    default void onParticipantRemoved(ParticipantRemovedEvent event) {
        onParticipantRemoved((aa) event);
    }

    @Override
    default void onParticipantNameChanged(ParticipantNameChangedEvent event) {
        onParticipantNameChanged((z) event);
    }

    @Override
    default void onParticipantMute(ParticipantMuteEvent event) {
        onParticipantMute((y) event);
    }

    @Override
    default void onParticipantUnMute(ParticipantUnmuteEvent event) {
        onParticipantUnMute((ac) event);
    }

    @Override
    default void onParticipantVideoDisabled(ParticipantVideoDisabledEvent event) {
        onParticipantVideoDisabled((ad) event);
    }

    @Override
    default void onParticipantVideoEnabled(ParticipantVideoEnabledEvent event) {
        onParticipantVideoEnabled((ae) event);
    }

    @Override
    default void onParticipantHold(ParticipantHoldEvent event) {
        onParticipantHold((v) event);
    }

    @Override
    default void onParticipantUnHold(ParticipantUnholdEvent event) {
        onParticipantUnHold((ab) event);
    }
}
