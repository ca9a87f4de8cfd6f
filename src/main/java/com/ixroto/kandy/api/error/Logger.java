package com.ixroto.kandy.api.error;

/**
 * Common logger interface
 */
public interface Logger {
    /**
     * Log with level and tag
     *
     * @param level   Log level
     * @param tag     Tag
     * @param message message
     */
    void log(int level, String tag, String message);

    /**
     * Log with level and tag with throwable
     *
     * @param level   Log level
     * @param tag     Tag
     * @param message Message
     * @param t       Throwable
     */
    void log(int level, String tag, String message, Throwable t);
}
