/*
 * Appends log lines to callclient.log under callclient/logs on external storage, and in debug mode
 * also echoes each line to logcat. The level methods and the a overloads format a timestamped line
 * and queue it on a single-threaded executor as a WriteTask, so file writes run off the caller's
 * thread in submission order. The writer and logFile are changed under lock, by start, stop and
 * the three task classes. Before each write, the task reopens the file if it has gone and archives
 * it once it passes the size limit. clearLogs and deleteLogs go through the same executor, so they
 * run after lines already queued.
 */
package com.talsatix.log;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talsatix.config.FeatureConfig;
import com.talsatix.helpers.FileHelper;
import com.talsatix.ui.SystemUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FileLogger implements Logger, com.ixroto.kandy.api.d.LogListener
{
    /**
     * Relative to the external storage root, as in <root>/callclient/logs. Both getLogDirectory
     * and CleanAndDeleteTask build the directory path from it.
     */
    protected static final String logDirName = "callclient" + File.separator + "logs";

    /**
     * Set by openWriter before the stream is opened, so it still names the file if opening fails.
     * CleanAndDeleteTask sets it to null, and WriteTask takes null as a cue to reopen.
     */
    @Nullable
    protected File logFile;
    @Nullable
    private BufferedWriter writer;

    /**
     * Guards writer and logFile between the threads that call start and stop and the executor
     * thread that runs the tasks.
     */
    protected final Object lock = new Object();

    /**
     * Has one worker thread, so queued writes and clean tasks never overlap and run in the order
     * submitted.
     */
    protected final Executor executor;

    public FileLogger()
    {
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public final void a(int level, String tag, String message )
    {
        if (FeatureConfig.isDebugMode())
        {
            printToLogcat( level, tag, ": [" + Thread.currentThread().getName() + "|" + Thread.currentThread().getId() + "] " + message );
        }

        // With no writer, the line is dropped and not queued. This happens before start, when
        // opening failed, and after stop or deleteLogs.
        if ( writer == null )
        {
            // The check reads writer without taking lock, so a line raced against stop or a clean
            // task may be queued or dropped.
            return;
        }


        // formatLine runs here on the caller's thread, so the timestamp, thread name and id in the
        // file line are the caller's and not the executor's.
        try
        {
            final String logTag = levelName(level);
            executor.execute(new WriteTask(formatLine(tag, message, logTag)));
        }
        catch (Exception e)
        {
            // execute can throw RejectedExecutionException when the executor will not accept the
            // task. The line is then lost and only a stack trace is printed.
            e.printStackTrace();
        }

    }

    /**
     * Works like the three-argument form but appends the throwable's stack trace text directly
     * after the formatted line. With no writer, the trace still goes to standard error.
     */
    @Override
    public final void a(int level, final String tag, String message, @NonNull Throwable e)
    {
        if (FeatureConfig.isDebugMode())
        {
            printToLogcat(level, tag, message, e);
        }

        if ( writer == null )
        {
            e.printStackTrace();
            return;
        }

        try {
            String line =  formatLine(tag, message, levelName(level)) + Log.getStackTraceString(e);
            executor.execute(new WriteTask(line));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    protected static void printToLogcat( int level, String tag, String message )
    {
        printToLogcat( level, tag, message, null );
    }

    // Levels: 1 error, 2 warning, 3 info, 4 debug, 5 verbose
    protected static void printToLogcat( int level, String tag, String message, Throwable throwable )
    {
        // Level 4 and any value outside 1 to 5, such as 0 or 7, fall through to debug.
        switch ( level )
        {
            case 1:
                Log.e( tag, message, throwable);
                break;
            case 2:
                Log.w( tag, message, throwable);
                break;
            case 3:
                Log.i( tag, message, throwable );
                break;
            case 5:
                Log.v( tag, message, throwable );
                break;
            case 4:
            default:
                Log.d( tag, message, throwable);
                break;
        }
    }

    /**
     * The five level methods use the fixed tag callclient and map verbose, debug, info, warn and
     * error to levels 5, 4, 3, 2 and 1.
     */
    @Override
    public final void verbose(String message)
    {
        a( 5, "callclient", message );
    }

    @Override
    public final void debug(String message)
    {
        a( 4, "callclient", message );
    }

    @Override
    public final void info(String message)
    {
        a( 3, "callclient", message );
    }

    @Override
    public final void warn(String message)
    {
        a( 2, "callclient", message );
    }

    @Override
    public final void error(String message)
    {
        a( 1, "callclient", message );
    }

    @Override
    public final File getFile()
    {
        return logFile;
    }

    /**
     * A second start while a writer is open does nothing, because openWriter returns early.
     */
    @Override
    public void start()
    {
        synchronized ( lock )
        {
            openWriter();
        }
    }

    /**
     * Callers must hold lock. The file is opened in append mode with a 4096-character buffer, so
     * earlier content is kept across restarts. On failure writer stays null and later lines are
     * dropped until a reopen succeeds.
     */
    protected final void openWriter()
    {
        if ( writer != null )
        {
            return;
        }

        File logFile = createLogFile();

        if (logFile != null){
            try
            {
                this.logFile = logFile;
                writer = new BufferedWriter( new FileWriter( this.logFile, true ), 4096 );
            }
            catch ( IOException e )
            {
                printToLogcat(1, "callclient", "FringLogger:start: can not set stream", e);
            }
        } else {
            printToLogcat(1, "callclient", "FringLogger:start: no file for output");
        }
    }

    @Override
    public void stop()
    {
        synchronized ( lock )
        {
            closeWriter();
        }
    }

    /**
     * Callers must hold lock. Setting writer to null makes a() drop lines until openWriter runs
     * again.
     */
    protected final void closeWriter()
    {
        if ( writer == null )
        {
            return;
        }
        FileHelper.closeQuietly( writer );
        writer = null;
    }

    /**
     * Returns null when external storage is not mounted or its root path is null. Otherwise it
     * returns <root>/callclient/logs/callclient.log. Only the directory may be created here;
     * FileWriter creates the file itself when opening it.
     */
    @Nullable
    protected static File createLogFile()
    {
        File logDirectory;

        String state = Environment.getExternalStorageState();
        boolean isOk = true;
        if ( !state.equals( Environment.MEDIA_MOUNTED ) )
        {
            isOk = false;
            printToLogcat(1,  "callclient", "FringLogger:checkStorageAvailable: external storage state=" + state);
        }
        else
        {
            logDirectory = Environment.getExternalStorageDirectory();
            if ( logDirectory == null )
            {
                isOk = false;
                printToLogcat(1,  "callclient", "FringLogger:checkStorageAvailable: failed to get the external storage path" );
            }
        }

        if (isOk)
        {
            // The root is read again inside getLogDirectory; the earlier read only decides isOk.
            logDirectory = getLogDirectory();
            return new File( logDirectory, "callclient.log" );
        }

        return null;
    }

    /**
     * Creates any missing parent directories as well and returns the path whatever mkdirs reports.
     */
    @NonNull
    protected static File getLogDirectory()
    {
        File logDirectory = new File( Environment.getExternalStorageDirectory(), logDirName );
        if ( !logDirectory.exists() )
        {
            logDirectory.mkdirs();
        }
        return logDirectory;
    }

    /**
     * Carries one fully formatted line. It does all file checks and the write while holding lock.
     */
    private final class WriteTask implements Runnable
    {

        private String text;

        public WriteTask(String text)
        {
            this.text = text;
        }

        @Override
        public final void run()
        {
            synchronized ( lock )
            {
                // Covers a file removed from outside and the case where no file was ever opened,
                // so logging resumes on a fresh file.
                if (logFile == null || !logFile.exists())
                {
                    closeWriter();
                    openWriter();
                }
                // Archive the log once it grows beyond 50 MB
                else if (logFile.length() > 52428800L)
                {
                    try
                    {
                        if ( FeatureConfig.isDebugMode() )
                        {
                            printToLogcat( 4, "callclient", "FringLogger:archiveLogs: " );
                        }
                        // Only one archive is kept. For example, a 52,428,801-byte log makes
                        // callclient.log.1 be recreated and filled with a copy of the log. The log
                        // is then recreated and the writer reopened, since the old stream points
                        // at the replaced file.
                        File archivedLogs = new File( logFile.getParent(), "callclient.log.1" );
                        FileHelper.recreateFile( archivedLogs );
                        FileHelper.copyFile( logFile, archivedLogs );

                        FileHelper.recreateFile( logFile );

                        closeWriter();
                        openWriter();
                    }
                    catch ( IOException e )
                    {
                        printToLogcat(1, "callclient", "FringLogger:checkFileBeforeWrite: ", e);
                    }
                }

                // Reopening may have failed, leaving no writer, so the line is dropped.
                if ( writer == null )
                {
                    return;
                }

                try
                {
                    // Text goes into the 4096-character buffer and reaches the file only when the
                    // buffer fills or closeWriter closes the stream.
                    writer.write( text );
                    writer.newLine();
                }
                catch ( IOException e )
                {
                    printToLogcat( 1,  "callclient", "FringLogger.WriteRunnable:run: ", e );
                }
            }
        }
    }

    /**
     * Example result: "<timestamp>: E/callclient: [main|2] text", where the thread part is the
     * calling thread.
     */
    @NonNull
    private static String formatLine(String tag, String message, String levelTag)
    {
        return SystemUtils.dateTimestamp() + ": " + levelTag + "/" + tag + ": " + "[" + Thread.currentThread().getName() + "|" + Thread.currentThread().getId() + "] " + message;
    }

    /**
     * Queued behind pending writes, so every line already submitted is written before the clean
     * runs.
     */
    @Override
    public void clearLogs()
    {
        executor.execute(new CleanTask());
    }

    @Override
    public void deleteLogs()
    {
        executor.execute(new CleanAndDeleteTask());
    }


    /**
     * Closes the writer, passes the log directory to recreateFile, then opens a new writer.
     * getLogDirectory creates the directory again if it is missing.
     */
    private final class CleanTask implements Runnable
    {

        @Override
        public final void run()
        {
            synchronized ( lock )
            {
                closeWriter();

                File logDirectory = getLogDirectory();
                try
                {
                    FileHelper.recreateFile(logDirectory);
                }
                catch ( IOException e )
                {
                    printToLogcat( 1, "callclient", "FringLogger.CleanRunnable:run: ", e );
                }

                openWriter();
            }
        }
    }

    /**
     * Passes the directory to deleteFile, then calls File.delete on it, which succeeds only if the
     * directory is empty by then.
     */
    private final class CleanAndDeleteTask implements Runnable
    {

        @Override
        public final void run()
        {
            synchronized ( lock )
            {
                if ( FeatureConfig.isDebugMode() )
                {
                    printToLogcat( 4, "callclient", "FringLogger.CleanAndDeleteRunnable:run:  " );
                }
                closeWriter();
                File logDirectory = new File( Environment.getExternalStorageDirectory(), logDirName );
                if ( logDirectory.exists() )
                {
                    FileHelper.deleteFile( logDirectory );
                    logDirectory.delete();
                }
                // No writer is reopened, so file logging stays off until start or clearLogs opens
                // one.
                logFile = null;
            }
        }
    }

    private static String levelName(int level) {
        String logTag = "D";

        switch ( level )
        {
            case 1:
                logTag = "E";
                break;
            case 2:
                logTag = "W";
                break;
            case 3:
                logTag = "I";
                break;
            case 5:
                logTag = "V";
                break;
        }
        return logTag;
    }

    /**
     * Returns this object, so LogManager registers the same FileLogger as the listener it also
     * uses as Logger.
     */
    @NonNull
    @Override
    public final com.ixroto.kandy.api.d.LogListener getType()
    {
        return this;
    }
}
