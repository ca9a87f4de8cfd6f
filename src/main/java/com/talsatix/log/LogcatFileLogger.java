/*
 * Collects the device logcat into a file by running the logcat command as a child process, using
 * the log file, directory, lock and executor that it inherits. start creates the file and launches
 * the process, and stop destroys it. Both clean tasks run on the shared executor and hold the
 * shared lock, so clearing and deleting never overlap. Clearing recreates the log directory and
 * restarts collection, while deleting removes the directory and leaves collection stopped.
 */
package com.talsatix.log;

import android.os.Environment;

import com.talsatix.helpers.FileHelper;

import java.io.File;
import java.io.IOException;

/*
 * This class manages the logcat file logger process.
 */

public final class LogcatFileLogger extends FileLogger {

    /**
     * Process for running shell command.
     */
    private Process process;

    /**
     * Starts Logcat collector.
     */
    @Override
    public final void start() {
        printToLogcat(4, "callapp", "FringLogcatLogger:start()");

        File logFile = createLogFile();
        // Without a file, no process is started and the process field keeps its previous value.
        if (logFile == null) {
            printToLogcat(1, "callapp", "FringLogger:start: no file for output");
            return;
        }

        LogcatFileLogger.this.logFile = logFile;
        final String logFilePath = logFile.getAbsolutePath();
        try {
            // logcat writes in threadtime format to the given path, rotating the file after 102400
            // kilobytes and keeping one rotated file.
            String[] command = {"logcat", "-v", "threadtime", "-f", logFilePath,
                    "-n", "1", "-r", "102400"};
            // exec returns without waiting for logcat. A launch failure is logged and leaves
            // process unchanged.
            process = Runtime.getRuntime().exec(command);
        } catch (IOException ex) {
            printToLogcat(1, "callapp", "FringLogger:start: can not set stream", ex);
        }
    }

    /**
     * Stops Logcat collector.
     */
    @Override
    public final void stop() {
        printToLogcat(4, "callapp", "FringLogcatLogger:stop()");

        // destroy ends the child process. The reference is kept, so a later stop calls destroy on
        // it again.
        if (process != null) {
            process.destroy();
        }
    }


    @Override
    public void clearLogs() {
        executor.execute(new CleanTask());
    }

    @Override
    public final void deleteLogs() {
        executor.execute(new CleanAndDeleteTask());
    }

    /**
     *  Deletes all logs.
     */
    private final class CleanAndDeleteTask implements Runnable {
        @Override
        public void run() {
            // stop runs first so logcat is no longer writing into the directory while it is
            // removed.
            synchronized (lock) {
                LogManager.logger.debug("FringLogger.CleanAndDeleteRunnable:run:  ");
                stop();

                final File directory = new File(Environment.getExternalStorageDirectory(), logDirName);
                if (directory.exists()) {
                    FileHelper.deleteFile(directory);
                    directory.delete();
                }

                // Cleared so that no log file is recorded until start runs again.
                logFile = null;
            }
        }
    }

    /**
     * Recreates old logs.
     */
    private final class CleanTask implements Runnable {
        @Override
        public void run() {
            synchronized (lock) {
                stop();

                final File directory = getLogDirectory();
                try {
                    // A failed recreate is logged, but start still runs and creates a new file if
                    // it can.
                    FileHelper.recreateFile(directory);
                } catch (IOException ex) {
                    printToLogcat(1, "callapp", "FringLogger.CleanRunnable:run: ", ex);
                }
                start();
            }
        }
    }
}
