/*
 * Message kinds, each with a wire name and an integer code, with lookups in both directions.
 */
package com.ixroto.kandy.api.services.chats;

import com.ixroto.kandy.api.error.KandyLog;

public enum KandyMessageType {
    INVALID("unknown", -1),
    CHAT("chat",0),
    SMS("sms", 1);

    private String mName;
    private int mValue;

	private static final String TAG = "KandyMessageType";

    KandyMessageType(String name, int value) {
        mName = name;
        mValue = value;
    }

    public final String getName() {
        return mName;
    }

    public final int getValue() {
        return mValue;
    }

    /**
     * Scans values() in order. An unmatched name, null included, is logged and returns INVALID
     * instead of throwing. The comparison calls equals on the constant's name, so a null argument
     * simply fails to match.
     */
    public static KandyMessageType fromString(String name)
    {
        for (KandyMessageType type: values()) {
            if (type.mName.equals(name))
                return type;
        }

        KandyLog.logError(TAG, "fromString:  not found name=" + name);

        return INVALID;
    }
    /**
     * fromInt(1) gives SMS. fromInt(-1) gives INVALID with no log because INVALID itself carries
     * -1. fromInt(2) logs and returns INVALID.
     */
    public static KandyMessageType fromInt(int value)
    {
        for (KandyMessageType type: values()) {
            if (type.mValue == value)
                return type;
        }

        KandyLog.logError(TAG, "fromInt:  not found value=" + value);

        return INVALID;
    }
}
