/*
 * Group chat service that declares its operations by UserUri. It implements the single-letter
 * overloads of GroupsApi as defaults, which convert UserAddress arguments through ApiAdapters.uri
 * or ApiAdapters.uris and forward them. Implementers write only the named methods, and listener
 * registration and media settings pass through unchanged.
 */
package com.ixroto.kandy.api.services.group;

import android.net.Uri;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.UriCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;

import java.util.List;

public interface GroupChatOperations extends GroupsApi {
    void addCallback(GroupsListHandler groupsListHandler);

    void addListener(GroupEventListener groupEventListener);

    void addParticipants(UserUri userUri, List<UserUri> participants, GroupUpdateHandler groupUpdateHandler);

    MediaStorageConfig getMediaSettings();

    void removeListener(GroupEventListener groupEventListener);

    void removeParticipant(UserUri userUri, GroupUpdateHandler groupUpdateHandler);

    void removeParticipants(UserUri userUri, List<UserUri> participants, GroupUpdateHandler groupUpdateHandler);

    void sendDataMessage(UserUri user, UriCallback handler);

    void sendFileMessage(UserUri userUri, Uri uri, GroupUpdateHandler groupUpdateHandler);

    void sendNotification(UserUri user, GroupUpdateHandler handler);

    void sendStringMessage(UserUri userUri, String text, GroupUpdateHandler groupUpdateHandler);

    void sendTextMessage(UserUri userUri, VoidCallback voidCallback);

    void sendUpdate(GroupMediaItem groupMediaItem, GroupUpdateHandler groupUpdateHandler);

    @Override
    default MediaStorageConfig a() {
        return getMediaSettings();
    }

    /**
     * Forwards params unchanged to sendUpdate, the operation that takes a GroupMediaItem.
     */
    @Override
    default void a(NewGroupParams params, GroupUpdateCallback listener) {
        sendUpdate(params, listener);
    }

    /**
     * Overloads taking one group address are chosen by callback type. A VoidCallback runs
     * sendTextMessage, a DownloadCallback runs sendDataMessage and a GroupUpdateCallback runs
     * sendNotification, while b with a GroupUpdateCallback runs removeParticipant.
     */
    @Override
    default void a(com.ixroto.kandy.api.services.calls.UserAddress group, VoidCallback listener) {
        sendTextMessage(com.ixroto.kandy.api.ApiAdapters.uri(group), listener);
    }

    @Override
    default void a(com.ixroto.kandy.api.services.calls.UserAddress group, com.ixroto.kandy.api.services.events.DownloadCallback listener) {
        sendDataMessage(com.ixroto.kandy.api.ApiAdapters.uri(group), listener);
    }

    @Override
    default void a(com.ixroto.kandy.api.services.calls.UserAddress group, GroupUpdateCallback listener) {
        sendNotification(com.ixroto.kandy.api.ApiAdapters.uri(group), listener);
    }

    /**
     * The string is passed on as the text argument of sendStringMessage.
     */
    @Override
    default void a(com.ixroto.kandy.api.services.calls.UserAddress group, String name, GroupUpdateCallback listener) {
        sendStringMessage(com.ixroto.kandy.api.ApiAdapters.uri(group), name, listener);
    }

    /**
     * Unlike its neighbours, this overload takes a GroupUpdateHandler directly and forwards the
     * Uri to sendFileMessage.
     */
    @Override
    default void a(com.ixroto.kandy.api.services.calls.UserAddress group, Uri image, GroupUpdateHandler listener) {
        sendFileMessage(com.ixroto.kandy.api.ApiAdapters.uri(group), image, listener);
    }

    /**
     * a with a list of addresses adds participants, and b with the same parameters removes them;
     * both convert the list through ApiAdapters.uris.
     */
    @Override
    default void a(com.ixroto.kandy.api.services.calls.UserAddress group, List<com.ixroto.kandy.api.services.calls.UserAddress> participants, GroupUpdateCallback listener) {
        addParticipants(com.ixroto.kandy.api.ApiAdapters.uri(group), com.ixroto.kandy.api.ApiAdapters.uris(participants), listener);
    }

    @Override
    default void b(com.ixroto.kandy.api.services.calls.UserAddress group, GroupUpdateCallback listener) {
        removeParticipant(com.ixroto.kandy.api.ApiAdapters.uri(group), listener);
    }

    @Override
    default void b(com.ixroto.kandy.api.services.calls.UserAddress group, List<com.ixroto.kandy.api.services.calls.UserAddress> participants, GroupUpdateCallback listener) {
        removeParticipants(com.ixroto.kandy.api.ApiAdapters.uri(group), com.ixroto.kandy.api.ApiAdapters.uris(participants), listener);
    }

    /**
     * a and b with a GroupEventListener register and unregister it.
     */
    @Override
    default void a(GroupEventListener listener) {
        addListener(listener);
    }

    @Override
    default void b(GroupEventListener listener) {
        removeListener(listener);
    }
}
