package com.talsatix.log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * Common logging interface. start2 opens output and stop2 closes it, though an implementation may
 * do nothing for either.
 */
public interface Logger {

    @NonNull
    com.ixroto.kandy.api.d.a_2 getType();

    void error(String message);
    void warn(String message);
    void info(String message);
    void debug(String message);
    void verbose(String message);

    void start2();
    void stop2();

    void clearLogs();
    void deleteLogs();

    @Nullable
    File getFile();
}
