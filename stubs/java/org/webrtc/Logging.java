package org.webrtc;

/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which cannot run here. Only the
 * members the project calls are present.
 */
public class Logging {
    public enum Severity {
        LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE
    }

    private static Loggable loggable;
    private static Severity minSeverity = Severity.LS_NONE;

    static void injectLoggable(Loggable injected, Severity severity) {
        loggable = injected;
        minSeverity = severity;
    }

    public static void d(String tag, String message) {
        if (loggable != null && minSeverity.ordinal() <= Severity.LS_INFO.ordinal()) {
            loggable.onLogMessage(message, Severity.LS_INFO, tag);
        }
    }
}
