package org.webrtc;

import com.ixroto.mobile.api.utilities.LogManager;

/**
 * Forwards WebRTC native log messages to the SDK LogManager.
 */
public class MobileSDKLogger implements Loggable {

    private static MobileSDKLogger instance;

    /**
     * Private constructor disable instance creation.
     */
    private MobileSDKLogger() {

    }

    /**
     * Synchronized so concurrent first calls still share one instance.
     */
    public synchronized static MobileSDKLogger getInstance() {
        if (instance == null) {
            instance = new MobileSDKLogger();
        }

        return instance;
    }

    /**
     * Logs message.
     *
     * @param message       Log message.
     * @param verbosityLevel Log verbosity level.
     */
    @Override
    public void onLogMessage(String message, final Logging.Severity verbosityLevel, String tag) {

        // Severity and the third argument are ignored, so every message is logged alike.
        LogManager.logWebRTC(message);

    }
}
