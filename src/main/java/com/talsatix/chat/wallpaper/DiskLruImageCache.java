/*
 * Two-level Volley ImageCache: an optional memory cache in front of a DiskLruCache that stores
 * compressed bitmaps. The constructor picks a cache directory and opens the disk cache; putBitmap
 * writes to memory first and then to disk, and getBitmap reads memory first, falls back to disk,
 * decodes the bytes and copies the result into memory. Disk entries are keyed by the decimal
 * string of the caller's key hashCode. Every disk step checks diskCache for null, so if no
 * directory was found or opening failed, the class works as a memory-only cache.
 */
package com.talsatix.chat.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.toolbox.ImageLoader;
import com.jakewharton.disklrucache.DiskLruCache;
import com.talsatix.helpers.FileHelper;
import com.talsatix.log.LogManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DiskLruImageCache implements ImageLoader.ImageCache {

    /**
     * Initializers copy the static defaults at construction, so later changes to defaultFormat or
     * defaultQuality do not affect existing instances.
     */
    private Bitmap.CompressFormat format = defaultFormat;
    private int quality = defaultQuality;
    public static int defaultQuality = 100;
    public static @NonNull Bitmap.CompressFormat defaultFormat = Bitmap.CompressFormat.PNG;

    /**
     * Stays null when no cache path was found or DiskLruCache.open threw.
     */
    private DiskLruCache diskCache;
    private ImageLoader.ImageCache memoryCache;

    public DiskLruImageCache(@NonNull Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality, ImageLoader.ImageCache memoryCache) {
        this.memoryCache = memoryCache;

        try {
            // Find the dir to save cached images
            File cacheDir = null;

            File externalCacheDir = context.getExternalCacheDir();
            File externalFilesDir = context.getCacheDir();
            String cachePath = null;

            // The internal cache directory is the starting choice.
            if (externalCacheDir != null || externalFilesDir != null) {
                if (externalFilesDir != null) {
                    cachePath = externalFilesDir.getPath();
                }
                // The external cache directory replaces it when external storage is mounted or
                // non-removable and FileHelper reports storage permission.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !Environment.isExternalStorageRemovable())) {
                    if (FileHelper.hasStoragePermission() && externalCacheDir != null) {
                        cachePath = externalCacheDir.getPath();
                    }
                }
            }

            if (cachePath != null) {
                // For example, a cache path of /data/cache and a uniqueName of thumbs give
                // /data/cache/thumbs.
                cacheDir = new File(cachePath + File.separator + uniqueName);
            }

            if (cacheDir != null) {
                // Opened with app version 1 and one value per entry, which is why every stream
                // below uses index 0; diskCacheSize is the maximum total byte size.
                diskCache = DiskLruCache.open(cacheDir, 1, 1, diskCacheSize);
            }


            // custom config
            this.format = compressFormat;
            this.quality = quality;

        } catch (IOException e) {
            e.printStackTrace();
            LogManager.logger.error("DiskLruImageCache:DiskLruImageCache" + e.getLocalizedMessage());
        }
    }

    /**
     * Compresses into the entry's single value through an 8 KB buffer and returns the compress
     * result; the finally block closes the stream even if compression throws.
     */
    private boolean writeBitmap(@NonNull Bitmap bitmap, @NonNull DiskLruCache.Editor editor ) throws IOException, FileNotFoundException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(editor.newOutputStream(0), 8192);
            return bitmap.compress(format, quality, out); // true when compression is successful
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    @Override
    public void putBitmap(@NonNull String key, @Nullable Bitmap data) {

        if (memoryCache != null) {
            memoryCache.putBitmap(key, data);
            LogManager.logger.debug("DiskLruImageCache:putBitmap: image put on memory cache with key: " + key);
        }

        if (diskCache == null) {
            LogManager.logger.warn("DiskLruImageCache:putBitmapdisk cache is null");
            return;
        }

        DiskLruCache.Editor editor = null;

        try {
            // A null bitmap deletes the disk entry instead of writing one.
            if (data == null) {
                String string = String.valueOf(key.hashCode());
                diskCache.remove(string);
                return;
            }

            // Disk keys are the decimal form of key.hashCode(); a hash of -42 becomes "-42".
            String sKey = String.valueOf(key.hashCode());
            editor = diskCache.edit(sKey);
            // DiskLruCache returns no editor while another edit of the same entry is open, so this
            // write is dropped.
            if (editor == null) {
                return;
            }

            if (writeBitmap(data, editor)) {
                // The journal is flushed first, and the entry is then committed so it becomes
                // readable.
                diskCache.flush();
                editor.commit();
                LogManager.logger.debug("DiskLruImageCache:putBitmap: image put on disk cache with key: " + key);
            } else {
                // A failed compression ends with editor.abort() and a warning instead of
                // diskCache.flush() and editor.commit().
                editor.abort();
                LogManager.logger.warn("DiskLruImageCache:put: ERROR on: image put on disk cache " + key);
            }
        } catch (IOException e) {
            LogManager.logger.error("DiskLruImageCache:put: ERROR on: image put on disk cache " + key);
            // Errors from editor.abort() during cleanup are swallowed, so putBitmap never throws
            // IOException to Volley.
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (IOException ignored){}
        }

    }

    @Override
    public @Nullable Bitmap getBitmap(@NonNull String key) {

        DiskLruCache.Snapshot snapshot = null;
        Bitmap bitmap = null;

        try {
            if (memoryCache != null) {
                bitmap = memoryCache.getBitmap(key);
                if (bitmap != null) {
                    LogManager.logger.debug("DiskLruImageCache:getBitmap: image read from memory cache with key: " + key);
                    return bitmap;
                }
            }
            if (diskCache != null) {
                String keyString = String.valueOf(key.hashCode());
                snapshot = diskCache.get(keyString);
                // A disk miss returns null at once; the finally block still runs but has no
                // snapshot to close.
                if (snapshot == null) {
                    return null;
                }
                final InputStream in = snapshot.getInputStream(0);
                if (in != null) {
                    final BufferedInputStream buffIn = new BufferedInputStream(in, 8192);
                    bitmap = BitmapFactory.decodeStream(buffIn);
                    if (bitmap == null) {
                        LogManager.logger.debug("DiskLruImageCache:getBitmap: BitmapFactory.decodeStream: null, key=" + key);
                    } else {
                        // byte size of the decoded bitmap
                        int size;
                        // getByteCount exists only from HONEYCOMB_MR1, so older versions multiply
                        // row bytes by height; a 100×50 ARGB_8888 bitmap gives 400 × 50 = 20000
                        // bytes, logged as 20.0 KB.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                            size = bitmap.getRowBytes() * bitmap.getHeight();
                        } else {
                            size = bitmap.getByteCount();
                        }
                        LogManager.logger.debug("DiskLruImageCache:getBitmap:  BitmapFactory.decodeStream: bitmap size: " + size / 1000.0f + " KB");
                    }
                }
            }
        } catch (IOException e) {
            LogManager.logger.error("DiskLruImageCache:getBitmap: IOException:" + e.getLocalizedMessage());
        } catch (OutOfMemoryError error) {
            LogManager.logger.error("DiskLruImageCache:getBitmap: OutOfMemoryError: " + error.getLocalizedMessage());
        } finally {
            if (snapshot != null) {
                // The snapshot is closed on every path after it is obtained, releasing its open
                // file.
                snapshot.close();
            }
        }

        // This runs only after a successful disk decode, since a memory hit has already returned.
        if (bitmap != null && memoryCache != null) {
            memoryCache.putBitmap(key, bitmap);
            LogManager.logger.debug("DiskLruImageCache:putBitmap: image put on memory cache with key: " + key);
        }

        LogManager.logger.debug("DiskLruImageCache:getBitmap: " + (bitmap == null? "" : "image read from disk cache with key: " + key));

        return bitmap;
    }
}
