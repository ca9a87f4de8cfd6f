/*
 * Holds the process-wide logger and picks it from the feature config when the class loads:
 * StubLogger when logs are disabled, otherwise LogcatFileLogger in debug mode and FileLogger
 * outside it. The chosen logger's getType result is passed to LogSettings.a, then the logger is
 * started. The static methods forward to it, and reset repeats the whole choice.
 */
package com.talsatix.log;

import android.support.annotation.NonNull;
import android.util.Log;

import com.ixroto.kandy.api.KandySdk;
import com.talsatix.config.FeatureConfig;

public final class LogManager
{

    private static final String TAG = "f";

    /**
     * Set by init while the class loads; the forwarding methods call it without a null check.
     */
    public static Logger logger;

    /** The logger in use, under the name some callers read it by. */
    public static Logger instance;

    public static int level;


    static
    {

        init();
    }

    /**
     * LogSettings.a is given 5 when logs are enabled and 1 when they are disabled.
     */
    private static void init()
    {
        Log.d( TAG, "Log:init()" );//use clear android Log method

        // On reset, the old logger is stopped first, so an old FileLogger closes its writer before
        // the replacement is built.
        if ( logger != null )
        {
            logger.stop();
        }

        if ( FeatureConfig.isLogsEnabled() )
        {
            if ( FeatureConfig.isDebugMode() )
            {
                logger = new LogcatFileLogger();
                KandySdk.getLogger();
                com.ixroto.kandy.api.d.LogSettings.a(5);
                Log.d(TAG, "Log:init() - FringLogcatLogger");
            }
            else
            {
                logger = new FileLogger();
                KandySdk.getLogger();
                com.ixroto.kandy.api.d.LogSettings.a(5);
                Log.d(TAG, "Log:init() - FringLogger");
            }
        }
        else
        {
            logger = new StubLogger();
            KandySdk.getLogger();
            com.ixroto.kandy.api.d.LogSettings.a(1);
            Log.d(TAG, "Log:init() StubLogger");
        }

        instance = logger;
        KandySdk.getLogger();
        com.ixroto.kandy.api.d.LogSettings.a(logger.getType());

        // start runs last, after the chosen logger is registered, so the file is opened only for
        // the logger finally in use.
        logger.start();
    }

    public static void reset()
    {
        init();
    }

    /**
     * The message and the throwable's toString are joined with no separator, as in "Exception:send
     * failedjava.io.IOException". The full stack trace goes only to standard error.
     */
    public static void logException( String message, @NonNull Throwable e )
    {
        logger.error( "Exception:"+ message + e.toString() );
        e.printStackTrace();
    }

    public static void verbose( String message )
    {
        logger.verbose( message );
    }

    public static void debug( String message )
    {
        logger.debug( message );
    }

    /**
     * d, warning and severe only forward, to debug, warn and error respectively.
     */
    public static void d( String message )
    {
        logger.debug( message );
    }

    public static void info( String message )
    {
        logger.info( message );
    }

    public static void warn( String message )
    {
        logger.warn( message );
    }

    public static void warning( String message )
    {
        logger.warn( message );
    }

    public static void error( String message )
    {
        logger.error( message );
    }

    public static void severe( String message )
    {
        logger.error( message );
    }

    public static void clearLogs()
    {
        logger.clearLogs();
    }

    public static Logger getLogger(){
        return logger;
    }

    public static void preload()
    {
        // Nothing to do here; calling this loads the class and runs its static initializer
    }
}
