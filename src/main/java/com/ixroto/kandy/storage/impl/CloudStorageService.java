/*
 * Singleton MessageHandler that forwards thumbnail download, media download and transfer cancel
 * requests to the cloud storage handler, looked up from KandyCore on each call. It keeps no state
 * of its own, and each method passes the caller's UriCallback through unchanged.
 */
package com.ixroto.kandy.storage.impl;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.messaging.MessageHandler;
import com.ixroto.kandy.api.services.chats.FileMessage;
import com.ixroto.kandy.api.services.chats.MediaSize;
import com.ixroto.kandy.api.services.events.UriCallback;
import com.ixroto.kandy.core.KandyCore;

public final class CloudStorageService implements MessageHandler
{
    private static CloudStorageService instance;

    private CloudStorageService()
    {
        KandyLog.logDebug("KandyCloudStorageService", "initialize KandyCloudStorageService");
    }

    public static synchronized CloudStorageService getInstance()
    {
        if (instance == null)
        {
            instance = new CloudStorageService();
        }
        return instance;
    }

    @Override
    public final void downloadMediaThumbnail(FileMessage file, MediaSize type, UriCallback callback)
    {
        KandyCore.getInstance().getComponents().getCloudStorageHandler().downloadThumbnail(file, type, callback);
    }

    @Override
    public final void downloadMedia(FileMessage file, UriCallback callback)
    {
        // Passes true as the handler's second argument; cancelMediaTransfer below uses the
        // two-argument downloadFile overload instead.
        KandyCore.getInstance().getComponents().getCloudStorageHandler().downloadFile(file, true, callback);
    }

    @Override
    public final void cancelMediaTransfer(FileMessage file, UriCallback callback)
    {
        KandyCore.getInstance().getComponents().getCloudStorageHandler().downloadFile(file, callback);
    }
}
