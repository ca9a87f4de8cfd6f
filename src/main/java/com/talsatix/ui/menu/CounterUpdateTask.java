package com.talsatix.ui.menu;

import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.view.View;

import com.talsatix.KandyApplication;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.event.EventType;
import com.talsatix.log.LogManager;
import com.talsatix.ui.CounterView;
import com.talsatix.ui.eventlog.EventLogAdapter;
import com.talsatix.ui.eventlog.MessageLogAdapter;

import java.util.Arrays;
import java.util.Vector;

/**
 * Counts the unread messages and the unread (missed) calls in the events table off the UI thread
 * and shows them in the side menu's badges. A badge with a zero count is hidden. The optional
 * runnable runs on the UI thread once the badges are set.
 */
public class CounterUpdateTask extends AsyncTask<Void, Void, int[]> {

    @Nullable
    private final CounterView messageCounter;
    @Nullable
    private final CounterView callCounter;
    @Nullable
    private final Runnable onUpdated;

    public CounterUpdateTask(@Nullable CounterView messageCounter, @Nullable CounterView callCounter, @Nullable Runnable onUpdated) {
        this.messageCounter = messageCounter;
        this.callCounter = callCounter;
        this.onUpdated = onUpdated;
    }

    @Nullable
    @Override
    protected int[] doInBackground(Void... params) {
        if (KandyApplication.getInstance().getDataBase() == null) {
            return null;
        }
        EventsTable table = (EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);
        if (table == null) {
            return null;
        }
        int messages = table.getTotalUnreadCount(new Vector<EventType>(Arrays.asList(MessageLogAdapter.DISPLAY_TYPES)));
        int calls = table.getTotalUnreadCount(new Vector<EventType>(Arrays.asList(EventLogAdapter.CALL_LOG_TYPES)));
        return new int[]{messages, calls};
    }

    @Override
    protected void onPostExecute(@Nullable int[] counts) {
        if (counts == null) {
            LogManager.logger.warn("CounterUpdateTask: no events table, counters not updated");
            return;
        }
        show(messageCounter, counts[0]);
        show(callCounter, counts[1]);
        if (onUpdated != null) {
            onUpdated.run();
        }
    }

    private static void show(@Nullable CounterView counter, int count) {
        if (counter == null) {
            return;
        }
        counter.setCount(count);
        counter.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
