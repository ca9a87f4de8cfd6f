/*
 * Keeps decoded bitmaps in memory under string keys, bounded by the total bytes of their pixel
 * buffers rather than by how many entries there are. The map is access-ordered, so iteration
 * starts at the least recently used entry. Each put evicts from that end until the running byte
 * total is back under a quarter of the VM's maximum heap.
 */
package com.talsatix.ui.addressbook;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BitmapLruCache {

	/**
	 * The third constructor argument true turns on access order, so each get moves its entry to
	 * the end and iteration yields the least recently used entry first.
	 */
	private Map<String, Bitmap> bitmaps = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
	
	private long currentSize = 0L;
	
	private long maxSize = 1 * 1000 * 1000l;
	
	public BitmapLruCache() {
		long memClass = Runtime.getRuntime().maxMemory();
		// bitmap cache will use only quaqrter of avaliable memory
		maxSize = memClass/4 ;
	}
	
	@Nullable
	public final Bitmap get(String key) {
		try {
			// lru get
			if (!bitmaps.containsKey(key)) {
				return null;
			}
			return bitmaps.get(key);	
		} catch (NullPointerException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public final void remove(String key) {
		currentSize -= sizeOf(bitmaps.remove(key));
	}
	
	public final void put(String key, Bitmap b) {
		
		try {
			// The replaced bitmap's bytes are subtracted first, so currentSize counts each key
			// only once.
			if (bitmaps.containsKey(key)) {
				currentSize -= sizeOf(bitmaps.get(key));
			}
			// lru put - map in LRU mode will put last used at the end
			bitmaps.put(key, b);
			// update size
			currentSize += sizeOf(b);
			// reduce size
			if (currentSize > maxSize) {
				// key set in LRU order
				Iterator<Map.Entry<String, Bitmap>> iterator = bitmaps.entrySet().iterator();
				// Evicts oldest first. A new bitmap that is larger than maxSize by itself sits
				// last, so it is removed as well.
				while (iterator.hasNext()) {
					Map.Entry<String, Bitmap> entry = iterator.next();
					currentSize -= sizeOf(entry.getValue());
					iterator.remove();
					if (currentSize > maxSize) {
						continue;
					}
					return;
				}
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	private static long sizeOf(@Nullable Bitmap b) {
		if (b == null) {
			return 0l;
		}
		// A 100x100 ARGB_8888 bitmap has 400 row bytes times 100 rows, which is 40000 bytes.
		return b.getRowBytes() * b.getHeight();
	}

}
