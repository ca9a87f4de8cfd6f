/*
 * Bridges GroupEventListener to app-typed handlers: each SDK-typed overload is a default that
 * casts its event to the matching app interface and calls the abstract overload, so implementers
 * write only the five app-typed methods. A delivered event that does not implement the app
 * interface makes the cast throw ClassCastException.
 */
package com.ixroto.kandy.api.services.group;

/** A group event listener as the app writes it: each event under its app type. */
public interface m extends GroupEventListener {
    void onGroupDestroyed(com.ixroto.kandy.api.services.f.GroupDestroyed event);

    void onGroupUpdated(com.ixroto.kandy.api.services.f.GroupUpdated event);

    void onParticipantJoined(ParticipantsJoined event);

    void onParticipantKicked(com.ixroto.kandy.api.services.f.ParticipantsKicked event);

    void onParticipantLeft(com.ixroto.kandy.api.services.f.ParticipantsLeft event);

    @Override
    default void onGroupDestroyed(GroupChatEvent event) {
        // The cast also makes the call resolve to the abstract app-typed overload instead of
        // recursing into this default.
        onGroupDestroyed((com.ixroto.kandy.api.services.f.GroupDestroyed) event);
    }

    @Override
    default void onGroupUpdated(GroupUpdatedEvent event) {
        onGroupUpdated((com.ixroto.kandy.api.services.f.GroupUpdated) event);
    }

    @Override
    default void onParticipantJoined(GroupParticipantsJoined event) {
        onParticipantJoined((ParticipantsJoined) event);
    }

    @Override
    default void onParticipantKicked(GroupParticipantKicked event) {
        onParticipantKicked((com.ixroto.kandy.api.services.f.ParticipantsKicked) event);
    }

    @Override
    default void onParticipantLeft(GroupParticipantLeft event) {
        onParticipantLeft((com.ixroto.kandy.api.services.f.ParticipantsLeft) event);
    }
}
