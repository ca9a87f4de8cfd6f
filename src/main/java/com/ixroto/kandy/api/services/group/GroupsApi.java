package com.ixroto.kandy.api.services.group;

/** Groups. */
public interface GroupsApi {
    /** Media storage settings of group chats. */
    MediaStorageConfig a();
    /** Creates a group. */
    void a(NewGroupParams params, GroupUpdateCallback listener);
    /** Leaves the group. */
    void a(com.ixroto.kandy.api.services.calls.UserAddress group, com.ixroto.kandy.api.services.events.VoidCallback listener);
    /** Downloads the group image. */
    void a(com.ixroto.kandy.api.services.calls.UserAddress group, com.ixroto.kandy.api.services.events.DownloadCallback listener);
    /** Fetches the group. */
    void a(com.ixroto.kandy.api.services.calls.UserAddress group, GroupUpdateCallback listener);
    /** Renames the group. */
    void a(com.ixroto.kandy.api.services.calls.UserAddress group, String name, GroupUpdateCallback listener);
    /** Sets the group image (a GroupUpdateProgressCallback also hears the upload progress). */
    void a(com.ixroto.kandy.api.services.calls.UserAddress group, android.net.Uri image, GroupUpdateHandler listener);
    /** Adds participants. */
    void a(com.ixroto.kandy.api.services.calls.UserAddress group, java.util.List<com.ixroto.kandy.api.services.calls.UserAddress> participants, GroupUpdateCallback listener);
    /** Removes the group image. */
    void b(com.ixroto.kandy.api.services.calls.UserAddress group, GroupUpdateCallback listener);
    /** Removes participants. */
    void b(com.ixroto.kandy.api.services.calls.UserAddress group, java.util.List<com.ixroto.kandy.api.services.calls.UserAddress> participants, GroupUpdateCallback listener);
    void a(GroupEventListener listener);
    void b(GroupEventListener listener);
}
