package com.ixroto.kandy.api.d;

/**
 * Static settings that forward the log level, tag prefix and logger to KandyLog, and the private
 * constructor keeps the class from being instantiated.
 */
public final class LogSettings {
    private LogSettings() {
    }

    public static void a(int logLevel) {
        com.ixroto.kandy.api.error.KandyLog.setLogLevel(logLevel);
    }

    public static void a(String tagPrefix) {
        com.ixroto.kandy.api.error.KandyLog.setTagPrefix(tagPrefix);
    }

    /** Hands the SDK's log lines to the application's logger. */
    public static void a(final com.ixroto.kandy.api.d.LogListener logger) {
        // A null listener is passed on as null. Otherwise an anonymous Logger relays both log
        // overloads to the listener's matching a methods, the one with a Throwable included.
        com.ixroto.kandy.api.error.KandyLog.setLogger(logger == null ? null : new com.ixroto.kandy.api.error.Logger() {
            @Override
            public void log(int level, String tag, String message) {
                logger.a(level, tag, message);
            }

            @Override
            public void log(int level, String tag, String message, Throwable t) {
                logger.a(level, tag, message, t);
            }
        });
    }
}
