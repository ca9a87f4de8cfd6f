package com.talsatix;

/**
 * The screens whose activity class the settings manager chooses (ChatHost.getActivityClass).
 */
public final class ScreenType {
    public static final int HOME = 0;

    private ScreenType() {
    }
}
