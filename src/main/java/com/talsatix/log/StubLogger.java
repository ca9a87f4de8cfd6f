/*
 * A Logger that writes no files and sends only errors and warnings to logcat. Levels 1 and 2 go to
 * Log.e and Log.w, while verbose, debug and info are dropped. Start, stop, clearLogs and
 * deleteLogs do nothing and getFile returns null, which is why LogManager uses it when logs are
 * disabled.
 */
package com.talsatix.log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;

public final class StubLogger implements Logger, com.ixroto.kandy.api.d.LogListener
{

    @Override
    public final void a(int level, String tag, String message )
    {
        // Levels 3 to 5 and any other value match no case and are ignored.
        switch ( level )
        {
            case 1:
                Log.e( tag, message);
                break;
            case 2:
                Log.w( tag, message);
                break;
        }
    }

    @Override
    public final void a(int level, String tag, String message, Throwable throwable )
    {
        switch ( level )
        {
            case 1:
                Log.e( tag, message, throwable);
                break;
            case 2:
                Log.w( tag, message, throwable);
                break;
        }
    }

    @Override
    public final void verbose(String message)
    {
        
    }

    @Override
    public final void debug(String message)
    {
        
    }

    @Override
    public final void info(String message)
    {
        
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
    public final void start()
    {
        
    }

    @Override
    public final void stop()
    {
        
    }

    @Override
    public final void clearLogs()
    {
        
    }

    @Override
    public final void deleteLogs()
    {
        
    }

    @Nullable
    @Override
    public final File getFile()
    {
        return null;
    }

    /**
     * Returns itself, so the registered listener also forwards only levels 1 and 2 through a.
     */
    @NonNull
    @Override
    public final com.ixroto.kandy.api.d.LogListener getType()
    {
        return this;
    }
}
