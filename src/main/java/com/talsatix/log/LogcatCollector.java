/*
 * Dumps the current logcat buffer into a file and returns the file's path, or null if the path,
 * the file or the logcat process cannot be obtained. It uses callclient-logcat.log in the external
 * storage root when that is mounted, and in the app's internal files directory otherwise. It runs
 * logcat as a child process, copies its output line by line, then closes both streams and destroys
 * the process.
 */
package com.talsatix.log;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talsatix.KandyApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public final class LogcatCollector {

    @Nullable
    private Process logcatProcess;

    @Nullable
    private BufferedReader reader;

    @Nullable
    private BufferedWriter writer;

    @Nullable
    public final String collectLogcat()
    {
        String filePath;

        // The internal fallback file is deleted and recreated, so each collection there starts
        // empty. On external storage the FileWriter appends, so earlier dumps remain in the file.
        String state = Environment.getExternalStorageState();
        if ( !state.equals( Environment.MEDIA_MOUNTED ) ) {
            Context context = KandyApplication.getInstance().getAppContext();

            File filesDir = context.getFilesDir();
            File path = new File(filesDir, "callclient-logcat.log");
            path.delete();
            try {
                path.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            filePath = path.getAbsolutePath();
        } else {

            File logDirectory = Environment.getExternalStorageDirectory();
            if (logDirectory == null) {
                Log.e("fring", "Failed to get the external storage path");
                return null;
            }


            filePath = logDirectory.getAbsolutePath() + "/callclient-logcat.log";
            Log.i("fring", "Log path:" + filePath);
        }

        try
        {
            writer = new BufferedWriter( new FileWriter( filePath, true ), 4096 );
        }
        catch ( IOException e )
        {
            Log.e( "fring", "FileLogger: File can't be opened! " + e.toString() );
            e.printStackTrace();
            return null;
        }

        try
        {
            // -d makes logcat print the buffer and exit, so the read loop ends at end of output
            // instead of blocking. *:S silences every tag not named in the filter.
            logcatProcess = Runtime.getRuntime().exec( "logcat -d fring:E fring:W *:S" );
        }
        catch ( IOException e )
        {
            Log.i( "fring", "error creating logcat process: " + e.toString() );
            e.printStackTrace();
            return null;
        }
        reader = new BufferedReader( new InputStreamReader( logcatProcess.getInputStream() ), 4096 );

        try
        {
            String line = reader.readLine();

            while ( (line) != null )
            {
                if ( writer != null )
                {
                    try
                    {
                        writer.write( line );
                        writer.newLine();
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();
                    }
                }
                line = reader.readLine();
            }

        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

        // Closing the writer flushes its buffer to the file. The process has already exited after
        // -d, so destroy only releases it.
        try
        {
            reader.close();
            writer.close();
            logcatProcess.destroy();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

        return filePath;
    }
}
