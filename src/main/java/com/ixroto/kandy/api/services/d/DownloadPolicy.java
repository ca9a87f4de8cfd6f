/*
 * Maps download policies to fixed int codes and back again.
 */
package com.ixroto.kandy.api.services.d;

/** The media download policy as the app names it (NetworkType). */
public enum DownloadPolicy {
    NONE(-1), MOBILE(0), WIFI(1), ALL(15);

    private final int value;

    DownloadPolicy(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static DownloadPolicy fromValue(int value) {
        for (DownloadPolicy policy : values()) {
            if (policy.value == value) {
                return policy;
            }
        }
        // A code that matches no constant, for example 7, falls back to NONE instead of throwing.
        return NONE;
    }
}
