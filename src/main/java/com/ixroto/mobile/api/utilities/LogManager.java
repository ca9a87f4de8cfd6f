package com.ixroto.mobile.api.utilities;

import com.ixroto.mobile.impl.utilities.Config;

/**
 * Static entry point of the SDK's logging. An entry is passed to the configured logger only when
 * its level is at or above the configured one (ERROR is the highest, TRACE_WEBRTC the lowest).
 */
public final class LogManager {

    private static final String WEBRTC_TAG = "WebRTC";

    private LogManager() {
    }

    private static boolean isLoggable(Constants.LogLevel level) {
        return Config.log != null && Config.logLevel != null && level != null
                && level.ordinal() <= Config.logLevel.ordinal();
    }

    public static void log(Constants.LogLevel level, String tag, String message) {
        if (isLoggable(level)) {
            Config.log.log(level, tag, message);
        }
    }

    public static void log(Constants.LogLevel level, String tag, String message, Exception exception) {
        if (isLoggable(level)) {
            Config.log.log(level, tag, message, exception);
        }
    }

    /**
     * Native engine messages are logged only at the TRACE_WEBRTC level.
     */
    public static void logWebRTC(String message) {
        log(Constants.LogLevel.TRACE_WEBRTC, WEBRTC_TAG, message);
    }
}
