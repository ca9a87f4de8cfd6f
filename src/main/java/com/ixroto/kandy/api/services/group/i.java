package com.ixroto.kandy.api.services.group;

/** A group as the app reads it (Group). */
public interface i {
    /** The group's id. */
    com.ixroto.kandy.api.services.calls.p a();

    /** The creation date. */
    java.util.Date b();

    /** Whether the group is muted. */
    boolean c();

    /** The name. */
    String d();

    /** The group image. */
    com.ixroto.kandy.api.services.chats.h e();

    /** The participants. */
    java.util.List<k> f();
}
