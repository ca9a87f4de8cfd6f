/*
 * Forwards log entries from the mobile SDK's logging interface to KandyLog at a matching level,
 * prefixing each tag with "SPiDRSDK_" so these entries can be told apart from the app's own. The
 * two overloads map levels the same way; the second also passes the exception along.
 */
package com.ixroto.kandy.spidr.logging;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LoggingInterface;

/**
 * Logging implementation.
 * 
 */
public class SpidrLogger implements LoggingInterface {

    private static final String TAG = "a";

    public SpidrLogger() {
        // Do nothing
    }

    @Override
    public void log(Constants.LogLevel level, String tag, String entry) {
        // ERROR, WARNING, INFO and TRACE map to the matching KandyLog call, and any other level
        // goes to debug. A null level throws NullPointerException at the switch.
        switch (level) {
            case ERROR:
                KandyLog.logError("SPiDRSDK_" + tag, entry);
                break;
            case WARNING:
                KandyLog.logWarn("SPiDRSDK_" + tag, entry);
                break;
            case INFO:
                KandyLog.logInfo("SPiDRSDK_" + tag, entry);
                break;
            case TRACE:
                KandyLog.logVerbose("SPiDRSDK_" + tag, entry);
                break;
            default:
                KandyLog.logDebug("SPiDRSDK_" + tag, entry);
                break;
        }
    }

    @Override
    public void log(Constants.LogLevel level, String tag, String entry, Exception e) {
        // Uses the same level mapping as the overload above, passing the exception through
        // unchanged.
        switch (level) {
            case ERROR:
                KandyLog.logError("SPiDRSDK_" + tag, entry, e);
                break;
            case WARNING:
                KandyLog.logWarn("SPiDRSDK_" + tag, entry, e);
                break;
            case INFO:
                KandyLog.logInfo("SPiDRSDK_" + tag, entry, e);
                break;
            case TRACE:
                KandyLog.logVerbose("SPiDRSDK_" + tag, entry, e);
                break;
            default:
                KandyLog.logDebug("SPiDRSDK_" + tag, entry, e);
                break;
        }
    }
}
