package com.ixroto.kandy.api.services.d;

/** The media download policy as the app names it (NetworkType). */
public enum a_2 {
    NONE(-1), MOBILE(0), WIFI(1), ALL(15);

    private final int value;

    a_2(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static a_2 fromValue(int value) {
        for (a_2 policy : values()) {
            if (policy.value == value) {
                return policy;
            }
        }
        return NONE;
    }
}
