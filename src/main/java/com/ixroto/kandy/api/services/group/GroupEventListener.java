/*
 * Receives group changes with one callback per kind: destruction, update, and participants
 * joining, being kicked or leaving, each with its own event type.
 */
package com.ixroto.kandy.api.services.group;

public interface GroupEventListener {
    void onGroupDestroyed(GroupChatEvent groupChatEvent);

    void onGroupUpdated(GroupUpdatedEvent groupUpdatedEvent);

    void onParticipantJoined(GroupParticipantsJoined groupParticipantsJoined);

    void onParticipantKicked(GroupParticipantKicked groupParticipantKicked);

    void onParticipantLeft(GroupParticipantLeft groupParticipantLeft);
}
