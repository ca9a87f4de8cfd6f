/*
 * Sizes an LRU drawable cache to a third of the native heap at construction time and counts each
 * entry in kilobytes, so the limit and the entry sizes share one unit; clear() empties it.
 */
package com.talsatix.chat.gallerymultiselect;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;

public final class BitmapCache {

    final int nativeHeapKb;
    final int cacheSizeKb;
    @NonNull
    private LruCache<String, Drawable> drawableCache;

    public BitmapCache() {
        nativeHeapKb = (int) (Debug.getNativeHeapSize() / 1024);
        // A third of the native heap, in kilobytes
        cacheSizeKb = nativeHeapKb / 3;
        drawableCache = new LruCache<String, Drawable>(cacheSizeKb) {
            @Override
            protected final int sizeOf(String key, @NonNull Drawable value) {
                // Values must be BitmapDrawables or this cast throws; a bitmap with 400 row bytes
                // and height 100 counts 39 KB, and anything under 1 KB counts 0.
                BitmapDrawable bd = (BitmapDrawable) value;
                if (bd.getBitmap() == null) {
                    return 0;
                }
                Bitmap bitmap = bd.getBitmap();
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    public final void clear() {
        drawableCache.evictAll();
    }
}
