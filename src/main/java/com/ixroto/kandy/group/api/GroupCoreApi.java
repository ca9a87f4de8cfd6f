package com.ixroto.kandy.group.api;

import android.net.Uri;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.UriCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.group.GroupEventListener;
import com.ixroto.kandy.api.services.group.GroupMediaItem;
import com.ixroto.kandy.api.services.group.GroupUpdateHandler;
import com.ixroto.kandy.api.services.group.GroupsListHandler;
import com.ixroto.kandy.api.services.group.MediaStorageConfig;

import java.util.List;

/**
 * Group management operations. Each call reports its outcome through the handler or callback
 * passed with it, and a group is addressed by its UserUri.
 */
public interface GroupCoreApi {

    /**
     * Returns the media storage configuration.
     */
    MediaStorageConfig getMediaStorageConfig();

    //Create group
    void createGroup(GroupMediaItem mediaItem, final GroupUpdateHandler groupUpdateHandler);

    //add participants to existing group

    void addParticipants(final UserUri targetGroupUri, final List<UserUri> participantsSet, final GroupUpdateHandler groupUpdateHandler);

    //remove participants from existing group

    void removeParticipants(final UserUri targetGroupUri, final List<UserUri> participantsSet, final GroupUpdateHandler groupUpdateHandler);

    //Leave the user from the group

    void leaveGroup(final UserUri targetGroupUri, final GroupUpdateHandler groupUpdateHandler);

    //Delete the group.
    void deleteGroup(final UserUri targetGroupUri, final GroupUpdateHandler groupUpdateHandler);

    /**
     * Adds a listener for group change events such as destroyed, updated, joined, kicked and left.
     * This is separate from registerGroupListener, which takes a GroupsListHandler. In
     * BaseGroupCoreService a listener that is already registered is kept only once.
     */
    void registerNotificationListener2( GroupEventListener groupEventListener);

    /**
     * In BaseGroupCoreService, removing a listener that was never registered does nothing, even
     * before any registration.
     */
    void unregisterNotificationListener2( GroupEventListener groupEventListener);

    /**
     * Rename the group with name.
     * @param targetGroupUri Target group id.
     * @param name New name of group.
     * @param groupUpdateHandler Rename group handler.
     */
    void renameGroup(final UserUri targetGroupUri, final String name, final GroupUpdateHandler groupUpdateHandler);

    /**
     * Update profile icon with image.
     * @param targetGroupUri Target group id.
     * @param image Group profile image.
     * @param groupUpdateHandler Update icon handler.
     */
    void updateGroupIcon(final UserUri targetGroupUri, final Uri image, final GroupUpdateHandler groupUpdateHandler);

    /**
     * Update group info.
     * @param groupId Target group id.
     */
    void updateGroupInfo(final UserUri groupId, final VoidCallback callback);

    /**
     * Update group settings.
     * @param groupId Target group id
     * @param callback UriCallback.
     */
    void updateGroupSettings(final UserUri groupId, final UriCallback callback);

    /**
     * Register group list listener.
     */
    void registerGroupListener(GroupsListHandler groupListHandler);


}
