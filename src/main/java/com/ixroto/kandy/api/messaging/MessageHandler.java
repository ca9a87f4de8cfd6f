package com.ixroto.kandy.api.messaging;

import com.ixroto.kandy.api.services.chats.FileMessage;
import com.ixroto.kandy.api.services.chats.MediaSize;
import com.ixroto.kandy.api.services.events.UriCallback;

/** Cloud storage downloads; the app reaches them as {@link com.ixroto.kandy.api.KandySdk.CloudStorage}. */
public interface MessageHandler extends com.ixroto.kandy.api.KandySdk.CloudStorage {

    /** Downloads the thumbnail of the given size. */
    void downloadMediaThumbnail(FileMessage file, MediaSize type, UriCallback callback);

    /** Downloads the file by its content UUID, whatever the download policy. */
    void downloadMedia(FileMessage file, UriCallback callback);

    /** Downloads the file by its file id. */
    void cancelMediaTransfer(FileMessage file, UriCallback callback);

    @Override
    default void a(com.ixroto.kandy.api.services.c.FileContent message, com.ixroto.kandy.api.services.c.x size,
            com.ixroto.kandy.api.services.events.DownloadCallback listener) {
        downloadMediaThumbnail((FileMessage) message, (MediaSize) size, listener);
    }

    @Override
    default void a(com.ixroto.kandy.api.services.c.ImageContent image, com.ixroto.kandy.api.services.events.DownloadCallback listener) {
        downloadMedia((FileMessage) image, listener);
    }

    @Override
    default void b(com.ixroto.kandy.api.services.c.FileContent message, com.ixroto.kandy.api.services.events.DownloadCallback listener) {
        cancelMediaTransfer((FileMessage) message, listener);
    }
}
