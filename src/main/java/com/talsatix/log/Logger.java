/*
 * Defines the logging contract implemented here by FileLogger and StubLogger: five level methods,
 * start and stop, clearing and deleting logs, the current log file, and getType, which supplies
 * the object LogManager registers as the listener.
 */
package com.talsatix.log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * Common logging interface. start opens output and stop closes it, though an implementation may
 * do nothing for either.
 */
public interface Logger {

    @NonNull
    com.ixroto.kandy.api.d.LogListener getType();

    void error(String message);
    void warn(String message);
    void info(String message);
    void debug(String message);
    void verbose(String message);

    // The same levels under the other names callers use.
    default void v(String message) { verbose(message); }
    default void trace(String message) { verbose(message); }
    default void d(String message) { debug(message); }
    /**
     * Aliases only forward, so an implementation that overrides a level method changes all its
     * aliases too. a, b and c all go to debug.
     */
    default void a(String message) { debug(message); }
    default void b(String message) { debug(message); }
    default void c(String message) { debug(message); }
    default void log(String message) { debug(message); }
    default void print(String message) { debug(message); }
    default void logDebug(String message) { debug(message); }
    default void i(String message) { info(message); }
    default void logInfo(String message) { info(message); }
    default void w(String message) { warn(message); }
    default void warning(String message) { warn(message); }
    default void logWarning(String message) { warn(message); }
    default void e(String message) { error(message); }
    default void logError(String message) { error(message); }

    void start();
    void stop();

    void clearLogs();
    void deleteLogs();

    /**
     * May be null; StubLogger always returns null, and FileLogger does so before any file is
     * chosen or after deleteLogs.
     */
    @Nullable
    File getFile();
}
