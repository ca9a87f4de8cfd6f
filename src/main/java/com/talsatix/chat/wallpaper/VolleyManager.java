/*
 * Lazily created singleton that holds one Volley request queue and two image loaders built on it.
 * One loader is backed by an in-memory LRU bitmap cache, the other by a disk cache that receives
 * that memory cache when it is built. Callers pick a loader by CacheType, and getBitmap and
 * putBitmap go straight to the disk cache.
 */
package com.talsatix.chat.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.talsatix.KandyApplication;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

public final class VolleyManager {

    private static @Nullable VolleyManager instance;
    private RequestQueue requestQueue;
    private ImageLoader memoryImageLoader;
    private ImageLoader diskImageLoader;
    private @Nullable ImageLoader.ImageCache memoryImageCache;
    private LruCache<String, Bitmap> lruMemoryCache;
    private ImageLoader.ImageCache diskImageCache;

    private VolleyManager() {
        requestQueue = Volley.newRequestQueue(KandyApplication.getInstance().getAppContext());
        memoryImageCache = createMemoryCache();
        
        Context context = KandyApplication.getInstance().getAppContext();
        // The package code path is passed as the disk cache's unique name.
        String uniqueName = context.getPackageCodePath();
        // The configured size is in megabytes; for example 20 gives 20 * 1024 * 1024 = 20971520
        // bytes, and since this is int arithmetic a value of 2048 or more overflows.
        int diskCacheSize = FeatureConfig.getInt("image_disk_cache_size_MB") * 1024 * 1024;
        Bitmap.CompressFormat defaultFormat = DiskLruImageCache.defaultFormat;
        int defaultQuality = DiskLruImageCache.defaultQuality;
        diskImageCache = new DiskLruImageCache( context, uniqueName, diskCacheSize, defaultFormat, defaultQuality, memoryImageCache );

        // Both loaders share one queue, so their requests run on the same Volley dispatchers.
        memoryImageLoader = new ImageLoader(requestQueue, memoryImageCache);
        diskImageLoader = new ImageLoader(requestQueue, diskImageCache);
    }

    public enum CacheType {
        MEMORY, DISK;
    }

    /**
     * Synchronized so concurrent first calls don't create two queues.
     */
    public static synchronized @Nullable VolleyManager getInstance() {
        if (instance == null) {
            instance = new VolleyManager();
        }
        return instance;
    }

    public final @Nullable ImageLoader getMemoryImageLoader() {
        return memoryImageLoader;
    }

    /**
     * Any value other than DISK, null included, yields the memory loader.
     */
    public final @Nullable ImageLoader getImageLoader(CacheType cacheType) {
        return (CacheType.DISK.equals(cacheType)) ? diskImageLoader : memoryImageLoader;
    }

    public final synchronized @Nullable ImageLoader.ImageCache getMemoryImageCache() {
        return memoryImageCache;
    }

    private @Nullable ImageLoader.ImageCache createMemoryCache() {
        try {
            // Budget in kilobytes, one eighth of the maximum heap; for example a 268435456-byte
            // heap gives 262144 KB / 8 = 32768 KB, so sizeOf must also return kilobytes.
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
    
            lruMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected final int sizeOf(String key, @NonNull Bitmap data) {
                    // getByteCount exists from API 12; older versions get the same byte count as
                    // rowBytes * height, for example 100x100 ARGB_8888 gives 40000 bytes, counted
                    // as 39 KB.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        return data.getByteCount() / 1024;
                    }
    
                    return data.getRowBytes() * data.getHeight() / 1024;
                }
            };
        } catch (Exception e) {
            LogManager.logger.error("VolleyManager:createMemoryCache:  " + e.getStackTrace().toString());
        }
        
        // Adapts the LRU cache to Volley's ImageCache; a null bitmap removes the URL's entry,
        // since LruCache does not accept null values.
        return new ImageLoader.ImageCache() {
            @Override
            public final void putBitmap(@NonNull String url, @Nullable Bitmap bitmap) {
                if (bitmap == null) {
                    lruMemoryCache.remove(url);
                    return;
                }
                lruMemoryCache.put(url, bitmap);
            }

            @Override
            public final Bitmap getBitmap(@Nullable String key) {
                // A null key is answered with null here, because LruCache.get rejects a null key.
                if (key == null) {
                    LogManager.logger.warn("VolleyManager: mMemoryCache:getBitmap: the key is null");
                    return null;
                }

                return lruMemoryCache.get(key);
            }
        };
    }

    /**
     * Goes to the disk cache rather than the memory cache.
     */
    public final Bitmap getBitmap(String key) {
        return diskImageCache.getBitmap(key);
    }

    public final void putBitmap(String key, Bitmap image) {
        diskImageCache.putBitmap(key, image);
    }
}
