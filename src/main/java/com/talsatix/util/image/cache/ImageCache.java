package com.talsatix.util.image.cache;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.talsatix.ChatManager;
import com.talsatix.ui.addressbook.BitmapLruCache;

/**
 * The app's in-memory bitmaps of local images, keyed by the image's path or URI.
 */
public final class ImageCache {

    private ImageCache() {
    }

    /** Drops the bitmaps held for the image, so the next load reads the file again. */
    public static void invalidate(@NonNull Uri uri) {
        BitmapLruCache cache = ChatManager.getImageCache();
        cache.remove(uri.toString());
        if (uri.getPath() != null) {
            cache.remove(uri.getPath());
        }
    }
}
