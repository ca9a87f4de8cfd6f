/*
 * Chat media settings: the file store, the network allowed for downloads, an enabled flag, a
 * maximum count and a size. The constructor resolves the SDK's media directory and wraps it as the
 * default store. Setters exist for the store, network and flag only, so count and size keep their
 * defaults. The one-letter methods adapt the app-facing DownloadPolicy and ChatMediaFileChooser by
 * enum name.
 */
package com.ixroto.kandy.api.services.chats;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.services.events.NetworkType;
import com.ixroto.kandy.message.file.FileTargetProvider;
import com.ixroto.kandy.port.storage.FileSystem;

import java.io.File;

public final class MediaSettings {

    private MediaFileStore cacheDirectory;
    private File cacheFile;

    private NetworkType network;

    private boolean enabled;
    private int maxCount;
    public static final MediaSize defaultSize = MediaSize.MEDIUM;
    private MediaSize size;

    /**
     * The relative path "Kandy" plus File.separator plus "media", built from the Kandy class's
     * simple name.
     */
    private static final String mediaDirectoryName = Kandy.class.getSimpleName() + File.separator + "media";

    public final void setCacheDirectory(MediaFileStore cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    public final void setNetwork(NetworkType network) {
        this.network = network;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public MediaSettings() {
        // The returned instance is discarded; only the call is made before the static lookup.
        FileSystem.getInstance();
        File file = FileSystem.getStorageFile(mediaDirectoryName);
        // If storage gives no file, both the store and cacheFile stay null. getCacheFile then
        // returns null for good, since cacheFile has no setter.
        if (null != file) {
            cacheDirectory = new FileTargetProvider(file);
            cacheFile = file;
        }
        // Defaults are 20, WIFI and MEDIUM; enabled keeps Java's default of false.
        maxCount = 20;
        network = NetworkType.WIFI;
        size = defaultSize;
    }

    public final MediaFileStore getCacheDirectory() {
        return cacheDirectory;
    }

    /** The SDK's own media directory (a store set later may name none), where files made to be sent go. */
    public final File getCacheFile() {
        return cacheFile;
    }

    public final int getMaxCount() {
        return maxCount;
    }

    public final NetworkType getNetwork() {
        return network;
    }

    public final MediaSize getSize() {
        return size;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /** The app's name for setCacheDirectory. */
    public final void a(com.ixroto.kandy.api.services.c.ChatMediaFileChooser cacheDirectory) {
        // Stores the chooser as the cache store, so it must be a MediaFileStore.
        setCacheDirectory(cacheDirectory);
    }

    /** The download policy. */
    public final com.ixroto.kandy.api.services.d.DownloadPolicy c() {
        // Matches by constant name, so the current network's name must also exist in
        // DownloadPolicy or valueOf throws IllegalArgumentException. A null network, which
        // setNetwork accepts, throws NullPointerException here.
        return com.ixroto.kandy.api.services.d.DownloadPolicy.valueOf(network.name());
    }

    public final void a(com.ixroto.kandy.api.services.d.DownloadPolicy policy) {
        // The reverse mapping, under the same same-name rule.
        setNetwork(NetworkType.valueOf(policy.name()));
    }

    /** The thumbnail size. */
    public final MediaSize d() {
        return getSize();
    }
}
