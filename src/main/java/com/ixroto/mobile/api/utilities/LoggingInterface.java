package com.ixroto.mobile.api.utilities;

/**
 * Receives the SDK's log entries. {@link Configuration#setLogger(LoggingInterface)} installs one.
 */
public interface LoggingInterface {
    void log(Constants.LogLevel logLevel, String tag, String message);

    void log(Constants.LogLevel logLevel, String tag, String message, Exception exception);
}
