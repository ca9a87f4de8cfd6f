/*
 * Runs a filtered history query off the UI thread and hands the resulting event list back to a
 * subclass. A subclass supplies the event types through loadEvents, which is called on the
 * background thread, and receives the list in onEventsLoaded on the UI thread. The execute
 * arguments are read as the filter text followed by the group name. TYPE_CHATS selects the
 * chat-log query, and any other group selects the per-type query.
 */
package com.talsatix.ui.history;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.event.BaseEvent;
import com.talsatix.event.EventType;
import com.talsatix.log.LogManager;
import com.talsatix.ui.eventlog.EventLogHelper;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Load logs items for adapter by query requirements which are established by callback
 * {@link #loadEvents()}.
 *
 */
public abstract class EventLogLoadTask extends AsyncTask {

    private static final String TAG = "d";
    /**
     * Compared by value with params[1] to choose the chat-log query path.
     */
    @NonNull
    public static String TYPE_CHATS = "CHATS";
    @NonNull
    public static String TYPE_CALLS = "CALLS";

    @Nullable
    @Override
    protected Object doInBackground(Object[] params) {
        // The runtime type of the argument array must be String[], for example execute(new
        // String[]{filter, group}), or this cast throws ClassCastException.
        final String[] strings = (String[]) params;

        final Vector<EventType> eventTypes = loadEvents();

        final String userInput = strings[0];
        final String group = strings[1];
        LogManager.logger.info(TAG + " doInBackground: type: " + group + " filter: " + userInput);
        // Checked after loadEvents, so a cancelled task still pays for that call but skips the
        // query.
        if (isCancelled()) {
            LogManager.logger.info(TAG + " doInBackground: task cancelled");
            return null;
        } else if (TYPE_CHATS.equals(group)) {
            return EventLogHelper.getLogEvents(userInput, eventTypes);
        } else {
            return EventLogHelper.getEventsForTypes(userInput, eventTypes, true);
        }

    }

    @Override
    protected void onPostExecute(Object o) {
        final ArrayList<BaseEvent> events = (ArrayList<BaseEvent>) o;
        // When cancelled, the result goes to the superclass, not to the subclass callback.
        if (!isCancelled()) {
            onEventsLoaded(events);
        } else {
            super.onPostExecute(events);
        }
    }

    public abstract Vector<EventType> loadEvents();

    public abstract void onEventsLoaded(ArrayList<BaseEvent> events);
}
