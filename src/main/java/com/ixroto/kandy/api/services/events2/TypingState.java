/*
 * Typing states with their wire strings, which getState and toString both return.
 */
package com.ixroto.kandy.api.services.events2;

public enum TypingState {
    TYPING("typing"),
    IDLE("idle");
    
    private static final String TAG = "l";
    private final String mState;

    private TypingState(String state) {
        this.mState = state;
    }

    /**
     * Matches case-insensitively and falls back to IDLE for null or unknown input; for example,
     * TYPING gives TYPING and paused gives IDLE.
     */
    public static TypingState byState(String state) {
        if (state != null) {
            for (TypingState v : values()) {
                if (v.getState().equalsIgnoreCase(state)) {
                    return v;
                }
            }
        }
        return IDLE;
    }

    public final String getState() {
        return this.mState;
    }

    @Override
    public final String toString() {
        return this.mState;
    }
}
