package com.ixroto.kandy.api.services.j;

/** A device (web session) as the app reads it (ProfileKey). */
public interface WebSessionInfo {
    String getName();
    String getOsVersion();
    String getTimestamp();

    /** The device name. */
    default String c() {
        return getName();
    }

    /** The OS version. */
    default String d() {
        return getOsVersion();
    }

    /** The registration time, yyyy-MM-dd'T'HH:mm:ss in UTC. */
    default String e() {
        return getTimestamp();
    }
}
