package com.ixroto.kandy.api.services.f;

/** Chooses the file where a group's media is stored. */
public interface b {
    java.io.File a(com.ixroto.kandy.api.services.group.i group, com.ixroto.kandy.api.services.chats.g fileMsg);
}
