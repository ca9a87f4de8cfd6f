package com.ixroto.kandy.api.services.chats;

/**
 * An image is a FileMessage with no extra members.
 */
public interface ImageMessage extends FileMessage {
}
