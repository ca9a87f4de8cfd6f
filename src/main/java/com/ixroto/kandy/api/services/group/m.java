package com.ixroto.kandy.api.services.group;

/** A group event listener as the app writes it: each event under its app type. */
public interface m extends GroupEventListener {
    void onGroupDestroyed(com.ixroto.kandy.api.services.f.a_2 event);

    void onGroupUpdated(com.ixroto.kandy.api.services.f.h event);

    void onParticipantJoined(d event);

    void onParticipantKicked(com.ixroto.kandy.api.services.f.e event);

    void onParticipantLeft(com.ixroto.kandy.api.services.f.f event);

    @Override
    default void onGroupDestroyed(GroupChatEvent event) {
        onGroupDestroyed((com.ixroto.kandy.api.services.f.a_2) event);
    }

    @Override
    default void onGroupUpdated(GroupUpdatedEvent event) {
        onGroupUpdated((com.ixroto.kandy.api.services.f.h) event);
    }

    @Override
    default void onParticipantJoined(GroupParticipantsJoined event) {
        onParticipantJoined((d) event);
    }

    @Override
    default void onParticipantKicked(GroupParticipantKicked event) {
        onParticipantKicked((com.ixroto.kandy.api.services.f.e) event);
    }

    @Override
    default void onParticipantLeft(GroupParticipantLeft event) {
        onParticipantLeft((com.ixroto.kandy.api.services.f.f) event);
    }
}
