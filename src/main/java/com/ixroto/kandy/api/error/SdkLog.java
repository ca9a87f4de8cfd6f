/*
 * Static shorthands that forward each tag and message unchanged to KandyLog, one letter per level
 * from verbose (a) up to error (e). The warn and error letters also have overloads that take a
 * Throwable. The private constructor keeps the class from being instantiated.
 */
package com.ixroto.kandy.api.error;

public final class SdkLog {
    private SdkLog() {
    }

    public static void a(String tag, String msg) {
        KandyLog.logVerbose(tag, msg);
    }

    public static void b(String tag, String msg) {
        KandyLog.logDebug(tag, msg);
    }

    public static void c(String tag, String msg) {
        KandyLog.logInfo(tag, msg);
    }

    public static void d(String tag, String msg) {
        KandyLog.logWarn(tag, msg);
    }

    public static void d(String tag, String msg, Throwable throwable) {
        KandyLog.logWarn(tag, msg, throwable);
    }

    public static void e(String tag, String msg) {
        KandyLog.logError(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        KandyLog.logError(tag, msg, throwable);
    }
}
