/*
 * Lists analytics report categories, each with a display name that toString returns instead of the
 * constant name, so valueOf cannot parse that display text back.
 */
package com.talsatix.analytics;

public enum ReportCategory {

    NAVIGATION("Navigation"),
    SETTINGS("Settings"),
    USER_ACTIONS("UserActions"),
    EVENTS("Events"),
    DIALOGS("Dialogs"),
    ERRORS("Errors"),
    VIDEO_CALL("Video call"),
    AUDIO_CALL("Audio call"),
    CALL_PERFORMANCE("Call Performance"),
    TIMING_REPORTS("Timing reports"),
    NETWORK("Network"),
    CALL("Call"),
    CHAT("Chat"),
    RECONECT_OPERATION("Operation Reconnection"),
    LOGIN_REPORT("Login Report"),
    USER_ACTIONS_V1("User Actions"),
    SCREEN_VIEWS("Screen views"),
    PAGE_VIEWS("PageViews"),
    CALL_AND_CHAT_LOCATION("Call and chat location"),
    GCM_PUSH_SERVICE("GCM push service");

    /**
     * Set once by the constructor and returned by the final toString.
     */
    private String mName;

    ReportCategory(String aName) {
        mName = aName;
    }

    @Override
    final public String toString() {
        return mName;
    }

}
