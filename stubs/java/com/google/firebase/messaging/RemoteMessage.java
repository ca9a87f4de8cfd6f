package com.google.firebase.messaging;

import java.util.Map;

/*
 * Stand-in for Firebase Cloud Messaging, which registries serve only as AndroidX builds that need the phone's services app. Only the members the app calls are
 * present.
 */
public final class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;

    private final String from;
    private final Map<String, String> data;
    private final long sentTime;
    private final int ttl;
    private final int priority;
    private final int originalPriority;

    public RemoteMessage(String from, Map<String, String> data, long sentTime, int ttl, int priority, int originalPriority) {
        this.from = from;
        this.data = data;
        this.sentTime = sentTime;
        this.ttl = ttl;
        this.priority = priority;
        this.originalPriority = originalPriority;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public long getSentTime() {
        return sentTime;
    }

    public int getTtl() {
        return ttl;
    }

    public int getPriority() {
        return priority;
    }

    public int getOriginalPriority() {
        return originalPriority;
    }
}
