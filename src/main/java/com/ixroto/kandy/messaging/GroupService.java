/*
 * Implements the group chat operations as one lazily created object. Each method fetches the group
 * manager from KandyCore and hands it the arguments unchanged. Group creation, renaming, icon,
 * info and settings updates, participant changes, leaving and deletion are all carried out by
 * calls on that manager. A GroupEventListener given to addListener goes to
 * registerNotificationListener2. It pairs with removeListener, which calls
 * unregisterNotificationListener2, while a GroupsListHandler given to addCallback is passed to
 * registerGroupListener.
 */
package com.ixroto.kandy.messaging;

import android.net.Uri;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.UriCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.group.GroupChatOperations;
import com.ixroto.kandy.api.services.group.GroupEventListener;
import com.ixroto.kandy.api.services.group.GroupMediaItem;
import com.ixroto.kandy.api.services.group.GroupUpdateHandler;
import com.ixroto.kandy.api.services.group.GroupsListHandler;
import com.ixroto.kandy.api.services.group.MediaStorageConfig;
import com.ixroto.kandy.core.KandyCore;

import java.util.List;

public final class GroupService implements GroupChatOperations {

    /**
     * Assigned only inside getInstance, so after the first call every caller shares this one
     * GroupService.
     */
    private static GroupService instance;

    /**
     * initialize the component in lazy mode
     */
    private GroupService() {
        KandyLog.logDebug("KandyGroupService", "initialize KandyGroupService");
    }

    /**
     * Creates the singleton instance of KandyGroupService
     */
    public synchronized static GroupService getInstance() {
        // getInstance is synchronized on the class, so two concurrent first calls cannot each
        // construct an instance.
        if (instance == null) {
            instance = new GroupService();
        }
        return instance;
    }

    @Override
    public final MediaStorageConfig getMediaSettings() {
        return KandyCore.getInstance().getComponents().getGroupManager().getMediaStorageConfig();
    }

    @Override
    public final void sendFileMessage(UserUri from, Uri fileUri, GroupUpdateHandler callback) {
        // from, fileUri and the handler are passed to updateGroupIcon in that order.
        KandyCore.getInstance().getComponents().getGroupManager().updateGroupIcon(from, fileUri, callback);
    }

    @Override
    public final void sendTextMessage(UserUri from, VoidCallback callback) {
        KandyCore.getInstance().getComponents().getGroupManager().updateGroupInfo(from, callback);
    }

    @Override
    public final void sendDataMessage(UserUri from, UriCallback callback) {
        KandyCore.getInstance().getComponents().getGroupManager().updateGroupSettings(from, callback);
    }

    @Override
    public final void sendNotification(UserUri from, GroupUpdateHandler callback) {
        // deleteGroup receives from as its only URI, so no other group identifier reaches the
        // manager from this method.
        KandyCore.getInstance().getComponents().getGroupManager().deleteGroup(from, callback);
    }

    @Override
    public final void sendStringMessage(UserUri from, String message, GroupUpdateHandler callback) {
        // The message string is the value passed to renameGroup.
        KandyCore.getInstance().getComponents().getGroupManager().renameGroup(from, message, callback);
    }

    @Override
    public final void addParticipants(UserUri groupId, List<UserUri> contacts, GroupUpdateHandler callback) {
        // groupId and the contact list pass through untouched; an empty or null list is not
        // filtered here.
        KandyCore.getInstance().getComponents().getGroupManager().addParticipants(groupId, contacts, callback);
    }

    @Override
    public final void sendUpdate(GroupMediaItem groupMediaItem, GroupUpdateHandler callback) {
        // The GroupMediaItem is the only data createGroup receives from this method, alongside the
        // handler.
        KandyCore.getInstance().getComponents().getGroupManager().createGroup(groupMediaItem, callback);
    }

    @Override
    public final void addListener(GroupEventListener listener) {
        KandyCore.getInstance().getComponents().getGroupManager().registerNotificationListener2(listener);
    }

    @Override
    public final void addCallback(GroupsListHandler handler) {
        KandyCore.getInstance().getComponents().getGroupManager().registerGroupListener(handler);
    }

    @Override
    public final void removeParticipant(UserUri contact, GroupUpdateHandler callback) {
        // A single contact goes to leaveGroup, whereas removeParticipants sends a group id and a
        // list to the manager's removeParticipants.
        KandyCore.getInstance().getComponents().getGroupManager().leaveGroup(contact, callback);
    }

    @Override
    public final void removeParticipants(UserUri groupId, List<UserUri> contacts, GroupUpdateHandler callback) {
        KandyCore.getInstance().getComponents().getGroupManager().removeParticipants(groupId, contacts, callback);
    }

    @Override
    public final void removeListener(GroupEventListener listener) {
        KandyCore.getInstance().getComponents().getGroupManager().unregisterNotificationListener2(listener);
    }

}
