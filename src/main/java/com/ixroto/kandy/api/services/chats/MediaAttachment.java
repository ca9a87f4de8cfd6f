/*
 * A file message that has a file name and is also typed as ContactCardContent.
 */
package com.ixroto.kandy.api.services.chats;

public interface MediaAttachment extends FileMessage, com.ixroto.kandy.api.services.c.ContactCardContent {
    String getFileName();
}
