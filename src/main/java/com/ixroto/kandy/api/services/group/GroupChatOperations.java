package com.ixroto.kandy.api.services.group;

import android.net.Uri;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.UriCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;

import java.util.List;

/**
 * Group chat operations. Results are reported through the handler or callback passed in, not
 * returned.
 */
public interface GroupChatOperations {
    void addCallback(GroupsListHandler groupsListHandler);

    void addListener(GroupEventListener groupEventListener);

    void addParticipants(UserUri userUri, List<UserUri> participants, GroupUpdateHandler groupUpdateHandler);

    MediaStorageConfig getMediaSettings();

    /**
     * Pairs with addListener and takes the same GroupEventListener type.
     */
    void removeListener(GroupEventListener groupEventListener);

    void removeParticipant(UserUri userUri, GroupUpdateHandler groupUpdateHandler);

    void removeParticipants(UserUri userUri, List<UserUri> participants, GroupUpdateHandler groupUpdateHandler);

    void sendDataMessage(UserUri user, UriCallback handler);

    void sendFileMessage(UserUri userUri, Uri uri, GroupUpdateHandler groupUpdateHandler);

    void sendNotification(UserUri user, GroupUpdateHandler handler);

    void sendStringMessage(UserUri userUri, String text, GroupUpdateHandler groupUpdateHandler);

    void sendTextMessage(UserUri userUri, VoidCallback voidCallback);

    void sendUpdate(GroupMediaItem groupMediaItem, GroupUpdateHandler groupUpdateHandler);
}
