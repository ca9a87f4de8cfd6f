/*
 * Decides which File holds a given group's file message.
 */
package com.ixroto.kandy.api.services.group;

import com.ixroto.kandy.api.services.chats.FileMessage;

import java.io.File;

public interface MediaFileResolver {
    File getFile(Group group, FileMessage fileMessage);
}
