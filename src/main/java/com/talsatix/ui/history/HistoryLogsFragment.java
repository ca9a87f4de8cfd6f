package com.talsatix.ui.history;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsatix.Buddy;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.EventType;
import com.talsatix.ui.eventlog.MessageLogAdapter;
import com.talsatix.ui.widget.BaseAlertDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The chats page of the history screen: the last event of each conversation. Deleting an item
 * deletes its whole conversation.
 */
public class HistoryLogsFragment extends HistoryFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createView(inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        KandyApplication.getInstance().getCommConnection().addListener(this);
        populateCallTypes();
        reloadCurrentEvents();
    }

    @Override
    public void onPause() {
        super.onPause();
        KandyApplication.getInstance().getCommConnection().removeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KandyApplication.getInstance().removeStateListener(this);
        cancelLoadTask();
        loadTask = null;
    }

    @Override
    protected final void populateCallTypes() {
        callTypes = new Vector<>(Arrays.asList(MessageLogAdapter.DISPLAY_TYPES));
    }

    @Override
    protected final void setupRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new HistoryFragmentLayoutManager(recyclerView.getContext()));
        adapter = new HistoryLogsAdapter(new ArrayList<BaseEvent>(), recyclerView, activity);
        reloadEvents(null, true);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
    }

    @Override
    public final HistoryEventAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected final String getSortKey() {
        return EventLogLoadTask.TYPE_CHATS;
    }

    /**
     * Asks first; then the conversations of the selected items are deleted off the UI thread.
     */
    @Override
    public final void deleteEvents(@NonNull final List<BaseEvent> selectedItems, @Nullable final Runnable onFinished) {
        BaseAlertDialogFragment fragment = BaseAlertDialogFragment.createWithTitle(R.string.delete_log_title);
        fragment.setMessage(String.format(getString(R.string.delete_selected_logs_message), selectedItems.size()));
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public void onPositive() {
                deleteConversations(selectedItems, onFinished);
            }

            @Override
            public void onNegative() {
                if (onFinished != null) {
                    onFinished.run();
                }
            }

            @Override
            public void onNeutral() {
            }
        });
        fragment.show(getFragmentManager(), "dialog");
    }

    @Override
    public final void deleteEvent(BaseEvent event, @Nullable Runnable onDone) {
        List<BaseEvent> events = new ArrayList<>();
        events.add(event);
        deleteConversations(events, onDone);
    }

    private void deleteConversations(@NonNull final List<BaseEvent> events, @Nullable final Runnable onFinished) {
        new AsyncTask<Void, Void, Void>() {
            @Nullable
            @Override
            protected Void doInBackground(Void... params) {
                List<UserId> userIds = new ArrayList<>();
                for (BaseEvent event : events) {
                    userIds.add(event.getUserId());
                }
                EventsTable table = (EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);
                table.deleteConversations(userIds, MessageLogAdapter.DISPLAY_TYPES);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                applyFilter(filterText);
                if (onFinished != null) {
                    onFinished.run();
                }
            }
        }.execute();
    }

    @Override
    protected final void deleteCallLogs() {
        ((EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable))
                .deleteByTypes(callTypes);
        applyFilter(filterText);
    }

    @Override
    public void onEventsTableUpdated(HashMap<Long, GsmContact> newGsmContactsMap) {
        reloadCurrentEvents();
    }

    @Override
    public void onApplicationStateChanged(KandyApplication.ApplicationState applicationState) {
    }

    @Override
    public void onBlockedContactsUpdated() {
    }

    @Override
    public void onFavoritesTableUpdated() {
    }

    @Override
    public void onNativeContactsUpdated(HashMap<Long, GsmContact> newGsmContactsMap) {
    }

    @Override
    public void onBuddyAdded(ArrayList<Buddy> listBuddy) {
    }

    @Override
    public void onBuddyChanged(ArrayList<Buddy> listBuddy) {
    }

    @Override
    public void onSyncFinished() {
    }
}
