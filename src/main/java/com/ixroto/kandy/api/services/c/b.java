package com.ixroto.kandy.api.services.c;

/** Chooses the files where received chat media are stored. */
public interface b {
    java.io.File a();

    java.io.File a(com.ixroto.kandy.api.services.calls.p sender, com.ixroto.kandy.api.services.calls.p recipient,
            com.ixroto.kandy.api.services.chats.g fileMessage, boolean isThumbnail);
}
