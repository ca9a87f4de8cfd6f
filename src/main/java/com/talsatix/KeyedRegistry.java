package com.talsatix;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Maps keys to filters. keys holds each id once in insertion order, and being copy-on-write it can
 * be iterated without the registry lock.
 */
public abstract class KeyedRegistry<T> extends BaseActivity {

    @NonNull
    HashMap<T, Filter<T>> handlers = new HashMap<>();
    @NonNull
    protected CopyOnWriteArrayList<T> keys = new CopyOnWriteArrayList<>();

    /**
     * Ids never registered get a new RegistryFilter that answers defaultResult().
     */
    public final synchronized Filter getListener(T id) {
        if (!handlers.containsKey(id))
            return new RegistryFilter();
        return handlers.get(id);
    }

    public final synchronized void addKey(T id) {
        if (!keys.contains(id)) {
            keys.add(id);
        }
    }

    /**
     * Replaces any earlier handler for the same id.
     */
    public final synchronized void register(T id, Filter handler) {
        handlers.put(id, handler);
        // also make sure its in the list of keys
        addKey(id);
    }

    public final synchronized void unregister(T id) {
        if (keys.contains(id)) {
            keys.remove(id);
        }
        if (handlers.containsKey(id)) {
            handlers.remove(id);
        }
    }

    /** What the filter of a key registered without one answers: every event passes. */
    protected boolean defaultResult() {
        return true;
    }

    public interface Filter<E> {
        boolean test(E event);
    }

    private final class RegistryFilter implements Filter {
        // used when no handler is registered for a key; answers with the registry's default result
        @Override
        public final boolean test(Object event) {
            return KeyedRegistry.this.defaultResult();
        }
    }
}
