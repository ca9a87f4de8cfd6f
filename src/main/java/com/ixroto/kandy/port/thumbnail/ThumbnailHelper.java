package com.ixroto.kandy.port.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixroto.kandy.port.storage.FileSystem;

/**
 * Helper class with thumbnail utils.
 */
public final class ThumbnailHelper {
    /**
     * Lazily created on first getInstance call; the check is not synchronized, unlike the other
     * singletons in this SDK.
     */
    private static ThumbnailHelper instance;

    /**
     * Get thumbnail of received image
     *
     * @param data - {@link Uri} of file
     * @return - {@link Bitmap} thumbnail
     */
    public static Bitmap getImageThumbnail(Uri data) {
        Bitmap temp = BitmapFactory.decodeFile(FileSystem.getRealPathFromUri(data).getPath());
        // The decoded full-size bitmap is recycled by extractThumbnail because of
        // OPTIONS_RECYCLE_INPUT, so temp must not be used afterwards. The result is cropped and
        // scaled to 100x100 pixels.
        return ThumbnailUtils.extractThumbnail(temp, 100, 100, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * Get thumbnail of received video.
     *
     * @param data - {@link Uri} of file.
     * @return - {@link Bitmap} thumbnail
     */
    public static Bitmap getVideoThumbnail(Uri data) {
        // MINI_KIND selects the smaller of the platform video thumbnail sizes.
        return ThumbnailUtils.createVideoThumbnail(FileSystem.getRealPathFromUri(data).getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
    }

    /**
     * Get instance of {@link ThumbnailHelper}.
     * This class is single tone
     *
     * @return - {@link ThumbnailHelper}.
     */
    public static ThumbnailHelper getInstance() {
        if (instance == null) {
            instance = new ThumbnailHelper();
        }
        return instance;
    }

    private ThumbnailHelper() {
        //singleton instance
    }
}
