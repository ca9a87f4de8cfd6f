package com.ixroto.kandy.api.services.f;

/** Chooses the file where a group's media is stored, as the app writes it. */
public interface GroupMediaFileChooser extends com.ixroto.kandy.api.services.group.MediaFileResolver {
    java.io.File a(com.ixroto.kandy.api.services.group.GroupInfo group, com.ixroto.kandy.api.services.chats.MediaContent fileMsg);

    @Override
    default java.io.File getFile(com.ixroto.kandy.api.services.group.Group group,
            com.ixroto.kandy.api.services.chats.FileMessage fileMessage) {
        return a(group, fileMessage);
    }
}
