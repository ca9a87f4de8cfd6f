/*
 * Saves a download stream into the given file and reports progress, cancellation, errors and the
 * final file Uri to a UriCallback. parseStream copies 1024-byte chunks, sends one shared
 * ProgressTracker each time the whole-number percentage changes, and ends with onUri, holding the
 * file Uri on success or null after an I/O error. If the thread is interrupted, the partial file
 * is deleted, error 70001 is raised and onUri is not called.
 */
package com.ixroto.kandy.response;

import android.net.Uri;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.UploadStatus;
import com.ixroto.kandy.api.services.events.UriCallback;
import com.ixroto.kandy.message.file.ProgressTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public final class FileResponseHandler extends DefaultResponseHandler
{
    /**
     * The same object as the inherited listener, kept with its UriCallback type; progress is one
     * tracker that is updated and sent again for each report.
     */
    private UriCallback uriCallback;
    private File file;
    private ProgressTracker progress;

    public FileResponseHandler(UriCallback listener, File file)
    {
        super(listener);
        this.file = file;
        uriCallback = listener;
        progress = new ProgressTracker();
    }

    @Override
    public final void parseStream(InputStream stream, long responseLength)
    {
        // responseLength is also the divisor for every percentage below.
        progress.setBytesExpected(responseLength);

        Uri managedUri = null;
        FileOutputStream fileOutputStream = null;

        try
        {
            fileOutputStream = new FileOutputStream(file);
            int bufferSize = 1024;

            final byte[] buffer = new byte[bufferSize];
            int bytesRead = 0;

            float totalRead = 0;

            // Starting at -1 makes the first chunk always send a report, even at 0%.
            int percentCompleted = -1;

            while( ( bytesRead = stream.read(buffer) ) > 0 )
            {
                // Checked before the chunk just read is written, so that chunk is discarded along
                // with the deleted partial file.
                if( Thread.currentThread().isInterrupted() )
                {
                    KandyLog.logDebug("KandyFileResponseHandler",
                            "parseResponse:read: interrupted download thread was interrupted ");
                    stream.close();
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    progress.setState(UploadStatus.CANCELED);
                    uriCallback.onMessage(progress);
                    String cancelMessage = "";
                    if (file.delete())
                        cancelMessage = "File deleted successfully";
                    else
                        cancelMessage = "Failed to delete the file";
                    uriCallback.handleEvent(70001, "Download canceled " + cancelMessage);
                    return;
                }

                totalRead += bytesRead;
                fileOutputStream.write(buffer, 0, bytesRead);

                // totalRead is a float so the division is not truncated to 0. After 1024 of 2048
                // bytes this gives 50; after 100 of 4096 it gives 2.44, cut to 2.
                int newPercentCompleted = (int)((totalRead / responseLength) * 100);

                if (percentCompleted != newPercentCompleted)
                {
                    percentCompleted = newPercentCompleted;
                    progress.setState(UploadStatus.IN_PROGRESS);
                    progress.setBytesTransferred((long) totalRead);
                    progress.setProgress(percentCompleted);
                    uriCallback.onMessage(progress);
                }
            }


            stream.close();
            fileOutputStream.flush();
            fileOutputStream.close();
            // Set only after the stream reaches its end, so onUri gets null whenever an exception
            // occurs.
            managedUri = Uri.fromFile(file);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            // Opening the file fails with 10000 and reading or writing fails with 10001; in both
            // cases the code still falls through to onUri(null).
            uriCallback.handleEvent(10000, e.getMessage());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            uriCallback.handleEvent(10001, e.getMessage());
        }
        // Closes the output when an exception skipped the close calls above.
        closeQuietly(fileOutputStream);
        uriCallback.onUri(managedUri);
    }

    /**
     * Closes the stream if present and swallows any IOException from closing.
     */
    private static void closeQuietly(FileOutputStream out)
    {
        if (out == null)
            return;
        try
        {
            out.close();
        }
        catch (IOException ignored)
        {
        }
    }
    /**
     * Not supported for file downloads.
     * @see ResponseHandler#onSuccess(org.json.JSONObject)
     */
    @Override
    public final void onSuccess(JSONObject responseBody)
    {
        throw new java.lang.UnsupportedOperationException();
    }
}
