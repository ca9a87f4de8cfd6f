package com.ixroto.kandy.api.services.j;

/** A device (web session) as the app reads it (ProfileKey). */
public interface WebSessionInfo {
    String getImageDetails();
    String getDeviceName();
    String getDisplayName();

    /** The device name. */
    default String c() {
        return getImageDetails();
    }

    /** The OS version. */
    default String d() {
        return getDeviceName();
    }

    /** The registration time, yyyy-MM-dd'T'HH:mm:ss in UTC. */
    default String e() {
        return getDisplayName();
    }
}
