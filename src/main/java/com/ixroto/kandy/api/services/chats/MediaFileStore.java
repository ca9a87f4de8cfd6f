/*
 * Gives the media directory and creates a File for a message between a sender and a recipient,
 * with a permanence flag.
 */
package com.ixroto.kandy.api.services.chats;

import com.ixroto.kandy.api.services.calls.UserUri;

import java.io.File;

public interface MediaFileStore {

    File getDirectory();

    File createMediaFile(UserUri sender, UserUri recipient, FileMessage message, boolean permanent);
}
