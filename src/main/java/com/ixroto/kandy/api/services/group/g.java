package com.ixroto.kandy.api.services.group;

/** Groups. */
public interface g {
    /** Media storage settings of group chats. */
    MediaStorageConfig a();
    /** Creates a group. */
    void a(j params, l listener);
    /** Leaves the group. */
    void a(com.ixroto.kandy.api.services.calls.UserAddress group, com.ixroto.kandy.api.services.events.VoidCallback listener);
    /** Downloads the group image. */
    void a(com.ixroto.kandy.api.services.calls.UserAddress group, com.ixroto.kandy.api.services.events.DownloadCallback listener);
    /** Fetches the group. */
    void a(com.ixroto.kandy.api.services.calls.UserAddress group, l listener);
    /** Renames the group. */
    void a(com.ixroto.kandy.api.services.calls.UserAddress group, String name, l listener);
    /** Sets the group image (an events.o also hears the upload progress). */
    void a(com.ixroto.kandy.api.services.calls.UserAddress group, android.net.Uri image, GroupUpdateHandler listener);
    /** Adds participants. */
    void a(com.ixroto.kandy.api.services.calls.UserAddress group, java.util.List<com.ixroto.kandy.api.services.calls.UserAddress> participants, l listener);
    /** Removes the group image. */
    void b(com.ixroto.kandy.api.services.calls.UserAddress group, l listener);
    /** Removes participants. */
    void b(com.ixroto.kandy.api.services.calls.UserAddress group, java.util.List<com.ixroto.kandy.api.services.calls.UserAddress> participants, l listener);
    void a(GroupEventListener listener);
    void b(GroupEventListener listener);
}
