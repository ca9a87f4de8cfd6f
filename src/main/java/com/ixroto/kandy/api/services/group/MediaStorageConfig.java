/*
 * Holds where group media files go. The constructor looks up a storage directory and, if one
 * exists, installs a GroupFileTargetProvider for it as the resolver, which setMediaStorage can
 * replace.
 */
package com.ixroto.kandy.api.services.group;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.services.events.NetworkType;
import com.ixroto.kandy.message.file.GroupFileTargetProvider;
import com.ixroto.kandy.port.storage.FileSystem;

import java.io.File;

public final class MediaStorageConfig {
    /**
     * Relative path built from Kandy's simple class name; for example, Kandy/media where the
     * separator is a slash.
     */
    private static final String MEDIA_DIRECTORY = new StringBuilder().append(Kandy.class.getSimpleName()).append(File.separator).append("media").toString();
    private File mediaDirectory;
    private MediaFileResolver mediaStorage;
    private NetworkType networkType = NetworkType.WIFI;

    public MediaStorageConfig() {
        FileSystem.getInstance();
        File dir = FileSystem.getStorageFile(MEDIA_DIRECTORY);
        // When the lookup returns null, both fields stay null, and getMediaStorage returns null
        // until setMediaStorage is called.
        if (dir != null) {
            this.mediaDirectory = dir;
            this.mediaStorage = new GroupFileTargetProvider(this.mediaDirectory);
        }
    }

    public final MediaFileResolver getMediaStorage() {
        return this.mediaStorage;
    }

    public final void setMediaStorage(MediaFileResolver mediaStorage) {
        this.mediaStorage = mediaStorage;
    }

    /** The app's name for setMediaStorage. */
    public final void a(com.ixroto.kandy.api.services.f.GroupMediaFileChooser mediaStorage) {
        setMediaStorage(mediaStorage);
    }
}
