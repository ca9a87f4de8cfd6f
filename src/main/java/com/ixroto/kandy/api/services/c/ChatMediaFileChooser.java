/*
 * The app implements the two a methods, and the default overrides satisfy MediaFileStore by
 * delegating to them, so the SDK's getDirectory and createMediaFile calls run the app's code.
 * createMediaFile converts the sender and recipient from UserUri to UserAddress through
 * ApiAdapters.record before delegating. The FileMessage goes through as it is, which compiles only
 * because FileMessage is a MediaContent.
 */
package com.ixroto.kandy.api.services.c;

/** Chooses the files where received chat media are stored, as the app writes it. */
public interface ChatMediaFileChooser extends com.ixroto.kandy.api.services.chats.MediaFileStore {
    java.io.File a();

    java.io.File a(com.ixroto.kandy.api.services.calls.UserAddress sender, com.ixroto.kandy.api.services.calls.UserAddress recipient,
            com.ixroto.kandy.api.services.chats.MediaContent fileMessage, boolean isThumbnail);

    @Override
    default java.io.File getDirectory() {
        return a();
    }

    @Override
    default java.io.File createMediaFile(com.ixroto.kandy.api.services.calls.UserUri sender,
            com.ixroto.kandy.api.services.calls.UserUri recipient,
            com.ixroto.kandy.api.services.chats.FileMessage message, boolean isThumbnail) {
        return a(com.ixroto.kandy.api.ApiAdapters.record(sender), com.ixroto.kandy.api.ApiAdapters.record(recipient),
                message, isThumbnail);
    }
}
