/*
 * Maps chat message kinds to their wire name and integer code in both directions. When nothing
 * matches, it logs an error and falls back to INVALID.
 */
package com.talsatix.chat2;

import android.support.annotation.NonNull;

import com.talsatix.log.LogManager;

public enum ChatMessageType {

    /**
     * INVALID carries code -1, so fromInt(-1) returns it without the error log; it is also the
     * fallback for any unknown input.
     */
    INVALID   ("",-1),
    CHAT      ("chat", 0),
    GROUP_CHAT("groupChat", 1),
    GROUP_INVITE ("joinedGroup", 2);

    String mName;
    int mValue;

    ChatMessageType(String name, int value) {
        mName = name;
        mValue = value;
    }

    @NonNull
    public static ChatMessageType fromInt(int value) {
        for (ChatMessageType i : values() ) {
            if (i.getValue() == value) {
                return i;
            }
        }
        LogManager.logger.error("ChatMessageType:fromInt not found value=" + value);
        return ChatMessageType.INVALID;
    }

    @NonNull
    public static ChatMessageType fromString(String value) {
        for (ChatMessageType i : values() ) {
            // The constant's name is the receiver of equals, so a null value matches nothing and
            // yields INVALID rather than throwing.
            if (i.getName().equals(value)) {
                return i;
            }
        }
        LogManager.logger.error("ChatMessageType:fromString not found value=" + value);
        return ChatMessageType.INVALID;
    }

    public final String getName() {
        return mName;
    }

    public final int getValue() {
        return mValue;
    }


}
