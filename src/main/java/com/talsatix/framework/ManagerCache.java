/*
 * Stores items in static maps, one per group, keyed by getName(); a missing group or name makes
 * getCached return null.
 */
package com.talsatix.framework;

import java.util.HashMap;

/**
 * @hide
 */
public final class ManagerCache {

    private static HashMap<String, HashMap<String, NamedItem>> cache = new HashMap<String, HashMap<String, NamedItem>>();

    public static NamedItem getCached(final String group, final String id) {
        final HashMap<String, NamedItem> matches = cache.get(group);

        if (matches != null) {
            return matches.get(id);
        }

        return null;
    }

    public static void putCached(final String group, final NamedItem item) {
        if (!cache.containsKey(group)) {
            final HashMap<String, NamedItem> child = new HashMap<String, NamedItem>();
            cache.put(group, child);
        }
        // A later item with the same name replaces the earlier one in that group.
        cache.get(group).put(item.getName(), item);
    }
}
