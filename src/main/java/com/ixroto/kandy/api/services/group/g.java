package com.ixroto.kandy.api.services.group;

/** Groups: create, rename, members, leave and events. */
public interface g {
    /** Where group media is stored. */
    MediaStorageConfig a();
    void a(com.ixroto.kandy.api.services.group.j params, com.ixroto.kandy.api.services.group.l listener);
    void a(com.ixroto.kandy.api.services.calls.p group, com.ixroto.kandy.api.services.events.v listener);
    void a(com.ixroto.kandy.api.services.calls.p group, com.ixroto.kandy.api.services.group.l listener);
    void a(com.ixroto.kandy.api.services.calls.p group, String name, com.ixroto.kandy.api.services.group.l listener);
    void a(com.ixroto.kandy.api.services.calls.p group, java.util.List<com.ixroto.kandy.api.services.calls.p> participants, com.ixroto.kandy.api.services.group.l listener);
    void b(com.ixroto.kandy.api.services.calls.p group, com.ixroto.kandy.api.services.group.l listener);
    void b(com.ixroto.kandy.api.services.calls.p group, java.util.List<com.ixroto.kandy.api.services.calls.p> participants, com.ixroto.kandy.api.services.group.l listener);
    void a(GroupEventListener listener);
    void b(GroupEventListener listener);
}
