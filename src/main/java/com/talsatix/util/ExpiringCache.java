package com.talsatix.util;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Values by key that are dropped once they have been held longer than the cache's lifetime. A
 * lifetime of 0 keeps entries until they are removed.
 */
public final class ExpiringCache<V> {

    private static final class Entry<V> {
        final V value;
        final long storedAt;

        Entry(V value, long storedAt) {
            this.value = value;
            this.storedAt = storedAt;
        }
    }

    private final Map<String, Entry<V>> entries = new HashMap<>();

    private final long lifetimeMillis;

    public ExpiringCache() {
        this((byte) 0);
    }

    /**
     * @param lifetimeSeconds how long an entry is kept, in seconds; 0 for no expiry
     */
    public ExpiringCache(byte lifetimeSeconds) {
        lifetimeMillis = lifetimeSeconds * 1000L;
    }

    public synchronized void put(String key, V value) {
        entries.put(key, new Entry<>(value, SystemClock.elapsedRealtime()));
    }

    public synchronized void remove(String key) {
        entries.remove(key);
    }

    /**
     * Removes the entry of the key if its lifetime is over.
     *
     * @return whether a live entry is present for the key
     */
    public synchronized boolean removeIfPresent(String key) {
        purgeExpired();
        return entries.containsKey(key);
    }

    public synchronized void clear() {
        entries.clear();
    }

    private void purgeExpired() {
        if (lifetimeMillis <= 0) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        for (Iterator<Entry<V>> it = entries.values().iterator(); it.hasNext(); ) {
            if (now - it.next().storedAt > lifetimeMillis) {
                it.remove();
            }
        }
    }
}
