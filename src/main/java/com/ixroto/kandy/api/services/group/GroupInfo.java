package com.ixroto.kandy.api.services.group;

/** A group as the app reads it (Group). */
public interface GroupInfo {
    /** The group's id. */
    com.ixroto.kandy.api.services.calls.UserAddress a();

    /** The creation date. */
    java.util.Date b();

    /** Whether the group is muted. */
    boolean c();

    /** The name. */
    String d();

    /** The group image. */
    com.ixroto.kandy.api.services.chats.h e();

    /** The participants. */
    java.util.List<GroupParticipantInfo> f();

    /** Sets the group's id. */
    void a(com.ixroto.kandy.api.services.calls.UserAddress id);

    /** Sets the creation date. */
    void a(java.util.Date date);

    /** Sets whether the group is muted. */
    void a(boolean muted);

    /** Sets the name. */
    void a(String name);

    /** Sets the group image (null removes it). */
    void a(com.ixroto.kandy.api.services.chats.h image);
}
