/*
 * Each builder fills a map of hit parameters, its hit type set by its constructor; build returns a
 * copy of that map.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for Google Analytics for Play services (records nothing), which no registry serves for this build. Only the members the app calls are
 * present.
 */
public class HitBuilders {
    protected static class HitBuilder<T extends HitBuilder> {
        final Map<String, String> fields = new HashMap<String, String>();

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            fields.put("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            fields.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            fields.put("&ev", Long.toString(value));
            return this;
        }
    }
}
