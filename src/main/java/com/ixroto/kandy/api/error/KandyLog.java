package com.ixroto.kandy.api.error;

import android.text.TextUtils;

import com.ixroto.kandy.config.SdkConfig;
import com.ixroto.kandy.events.model.AndroidLogger;

/**
 * Logging filtered by log level, with a tag prefix.
 */
public final class KandyLog {
    /**
     * Copied once at class load, so later writes to SdkConfig.logLevel are ignored; use
     * setLogLevel instead.
     */
    private static int logLevel = SdkConfig.logLevel;
    /**
     * Null until setLogger or the constructor assigns it. While it is null, every message is
     * dropped silently.
     */
    private static Logger logger;
    private static String tagPrefix = "";

    /**
     * Assigns the shared static logger, so creating any instance replaces a logger set through
     * setLogger.
     */
    public KandyLog() {
        logger = new AndroidLogger();
    }

    /**
     * Get the log level.
     *
     * @return The log level
     */
    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Set the log level: 5 verbose, 4 debug, 3 info, 2 warn, 1 error,
     * 0 or less turns logging off.
     *
     * @param logLevel The log level
     */
    public static void setLogLevel(final int logLevel) {
        // No range check: values above 5 act like 5, and 0 or less silences every level.
        KandyLog.logLevel = logLevel;
    }

    private static void log(final int logLevel, final String tag, final String msg) {
        if (logger != null) {
            logger.log(logLevel, tag, msg);
        }
    }

    private static void log(final int logLevel, final String tag, final String msg, final
    Throwable throwable) {
        if (logger != null) {
            logger.log(logLevel, tag, msg, throwable);
        }
    }

    public static void setLogger(Logger logger) {
        KandyLog.logger = logger;
    }

    /**
     * A null or empty prefix is ignored and the previous one is kept. Example: "App" yields tags
     * like "App_KANDY_Kandy".
     */
    public static void setTagPrefix(String prefix) {
        if (!TextUtils.isEmpty(prefix)) {
            tagPrefix = prefix;
            tagPrefix += "_";
        }
    }

    /**
     * Logs at verbose level.
     *
     * @param tag Tag of log message
     * @param msg Log message itself
     */
    public static void logVerbose(final String tag, final String msg) {
        if (logLevel >= 5) {
            log(5, tagPrefix + "KANDY_" + tag, msg);
        }
    }

    public static void logVerbose(final String tag, final String msg, Throwable throwable) {
        if (logLevel >= 5) {
            log(5, tagPrefix + "KANDY_" + tag, msg, throwable);
        }
    }

    /**
     * Logs at debug level.
     *
     * @param tag Tag of log message
     * @param msg Log message itself
     */
    public static void logDebug(final String tag, final String msg) {
        // Each level method logs only when the current level is at least its own. At level 3,
        // info, warn and error pass, while debug and verbose are dropped.
        if (logLevel >= 4) {
            log(4, tagPrefix + "KANDY_" + tag, msg);
        }
    }

    public static void logDebug(final String tag, final String msg, final Throwable throwable) {
        if (logLevel >= 4) {
            log(4, tagPrefix + "KANDY_" + tag, msg, throwable);
        }
    }

    /**
     * Logs at info level.
     *
     * @param tag Tag of log message
     * @param msg Log message itself
     */
    public static void logInfo(final String tag, final String msg) {
        if (logLevel >= 3) {
            log(3, tagPrefix + "KANDY_" + tag, msg);
        }
    }

    public static void logInfo(final String tag, final String msg, final Throwable throwable) {
        if (logLevel >= 3) {
            log(3, tagPrefix + "KANDY_" + tag, msg, throwable);
        }
    }

    /**
     * Logs at warning level.
     *
     * @param tag Tag of log message
     * @param msg Log message itself
     */
    public static void logWarn(final String tag, final String msg) {
        if (logLevel >= 2) {
            log(2, tagPrefix + "KANDY_" + tag, msg);
        }
    }

    public static void logWarn(final String tag, final String msg, Throwable throwable) {
        if (logLevel >= 2) {
            log(2, tagPrefix + "KANDY_" + tag, msg, throwable);
        }
    }

    /**
     * Logs at error level.
     *
     * @param tag Tag of log message
     * @param msg Log message itself
     */
    public static void logError(final String tag, final String msg) {
        // Any positive level lets errors through, so 1 is the quietest setting that still logs
        // anything.
        if (logLevel > 0) {
            log(1, tagPrefix + "KANDY_" + tag, msg);
        }
    }

    public static void logError(final String tag, final String msg, final Throwable throwable) {
        if (logLevel > 0) {
            log(1, tagPrefix + "KANDY_" + tag, msg, throwable);
        }
    }

    public static void d(final String tag, final String msg) {
        logDebug(tag, msg);
    }

    public static void w(final String tag, final String msg) {
        logWarn(tag, msg);
    }

    public static void w(final String tag, final String msg, final Throwable throwable) {
        logWarn(tag, msg, throwable);
    }

    public static void e(final String tag, final String msg) {
        logError(tag, msg);
    }

    public static void e(final String tag, final String msg, final Throwable throwable) {
        logError(tag, msg, throwable);
    }
}
