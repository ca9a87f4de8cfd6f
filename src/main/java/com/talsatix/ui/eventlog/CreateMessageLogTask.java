/*
 * Builds and filters a MessageLogAdapter off the main thread, then hands it to a LogTaskListener
 * on the main thread. The optional filter is the first String parameter. The context is held only
 * weakly, so if it has been collected, the result is null and the listener is not called.
 */
package com.talsatix.ui.eventlog;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.talsatix.log.LogManager;

import java.lang.ref.WeakReference;

/**
 * Async task that builds a MessageLogAdapter in the background and hands it to the listener
 */
public final class CreateMessageLogTask extends AsyncTask {

    private WeakReference<Context> contextRef;

    private LogTaskListener adapter;
    private MessageLogAdapter log;

    public CreateMessageLogTask(LogTaskListener listener, Context context) {
        contextRef = new WeakReference<>(context);
        adapter = listener;
    }

    @Override
    @Nullable
    protected final Object doInBackground(@Nullable Object[] params) {
        // The parameters are cast to String[], so the task must be started with String arguments.
        String data[] = (String[]) params;

        Context context = contextRef.get();
        if (context != null) {

            // Load MessageLog Adapter in background
            log = new MessageLogAdapter(adapter.getLogOptions(), contextRef.get());

            // Cancellation is checked after the adapter is built but before filtering, so a
            // cancelled task skips the filter step and returns null.
            if (isCancelled()) {
                LogManager.logger.warn("CreateMessageLogAsyncTask:doInBackground: isCancelled(): data: " + params);
                return null;
            }

            String filter = null;
            // With no parameters or an empty array, the filter stays null and is passed to
            // filter() as null.
            if (data != null && data.length > 0) {
                filter = data[0];
            }

            log.filter(filter);
        }

        return log;
    }

    @Override
    protected final void onPostExecute(@Nullable Object o) {

        MessageLogAdapter adapter1 = (MessageLogAdapter) o;

        super.onPostExecute(adapter1);

        if (adapter1 != null && adapter != null) {
            adapter.onLogReady(adapter1);
        }

    }

    public interface LogTaskListener {
        @Nullable
        MessageLogAdapter.MessageLogHost getLogOptions();
        void onLogReady(MessageLogAdapter adapter1);
    }
}
