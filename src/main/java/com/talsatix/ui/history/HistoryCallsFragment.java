/*
 * Shows the call history list for one of four views picked by fragmentType: 0 lists every call
 * type, 1 only missed calls, 2 outgoing calls and 3 incoming calls. The base class's createView
 * reads the type, calls populateCallTypes to fill callTypes and then setupRecyclerView, which
 * builds the adapter and starts a load limited to those types. Each onResume rebuilds the types,
 * reloads with the current filter and starts MissedCallsTask, which hands a missed-call filter to
 * the event notifier. Deletion always goes through a confirmation dialog. If the selection covers
 * every listed row, events are deleted by type; otherwise the selected events are deleted one at a
 * time on a background task. A phone state listener sets callEnded when the phone goes back to
 * idle after being off-hook.
 */
package com.talsatix.ui.history;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsatix.Buddy;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.EventNotifier;
import com.talsatix.event.EventType;
import com.talsatix.log.LogManager;
import com.talsatix.ui.widget.BaseAlertDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import static com.talsatix.event.EventType.*;

/**
 * Call History screen fragment
 */
public class HistoryCallsFragment extends HistoryFragment {


    private static final String LOG_TAG = HistoryCallsFragment.class.getSimpleName();
    /**
     * The full set of call event types. populateCallTypes copies it into callTypes for
     * fragmentType 0; the other views build their own shorter lists.
     */
    public static final EventType[] CALL_TYPES = new EventType[]{
            INCOMING_VOICE_CALL,
            OUTGOING_VOICE_CALL,
            INCOMING_VIDEO_CALL,
            OUTGOING_VIDEO_CALL,
            INCOMING_VIDEO_CONFERENCE_CALL,
            OUTGOING_VOICE_CONFERENCE_CALL,
            INCOMING_VOICE_CONFERENCE_CALL,
            MISSED_CONFERENCE_CALL,
            MISSED_VIDEO_CALL,
            MISSED_VOICE_CALL,
            OUTGOING_VIDEO_CONFERENCE_CALL,
            FRINGOUT_CALL,
            MVAS_CALL,
            SIP_OUT_CALL,
            FRINGIN_CALL,
            MISSED_FRINGIN_CALL,
            UNANSWERED_FRING_OUT_CALL,
            UNANSWERED_FRING_IN_CALL,
            UNANSWERED_INCOMING_VIDEO_CALL,
            UNANSWERED_INCOMING_VOICE_CALL,
            UNANSWERED_OUTGOING_VIDEO_CALL,
            UNANSWERED_OUTGOING_VOICE_CALL,
            MISSED_HUNT_GROUP_CALL,
            INCOMING_HUNT_GROUP_CALL,
            UNANSWERED_HUNT_GROUP_CALL
    };
    /**
     * Set to true by CallEndListener after an off-hook period ends. Nothing in this file clears it
     * again.
     */
    boolean callEnded = false;
    // Tracks the phone call state to notice when a call has ended
    private CallEndListener callStateListener;
    /**
     * Kept so the same manager can unregister callStateListener when the view is recreated and in
     * onDestroy.
     */
    private TelephonyManager telephonyManager;

    /**
     * Hands a missed-call filter to the event notifier off the main thread.
     */
    static final class MissedCallsTask extends AsyncTask {
        /**
         * Private, but the enclosing fragment can still call it; onResume makes a new instance
         * each time because an AsyncTask can run only once.
         */
        private MissedCallsTask() {
        }

        @Nullable
        protected final Object doInBackground(Object[] objects) {
            // The settings manager acts as the EventNotifier here and may be null, so the filter
            // is passed only when it exists.
            EventNotifier eventNotifier = KandyApplication.getInstance().getSettingsManager();
            if (eventNotifier != null) {
                // The filter matches the six missed-call types. It is given this task only as a
                // reference it stores.
                eventNotifier.removeMatchingEvents(new MissedCallFilter(this));
            }
            return null;
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // createView also fills callTypes and sets up the RecyclerView, so the first load starts
        // before the phone listener is registered.
        View v = createView(inflater, container);
        // If the view is created again, the old listener is unregistered first so two listeners do
        // not both report call states.
        if (this.telephonyManager != null) {
            this.telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        this.callStateListener = new CallEndListener();
        this.telephonyManager = (TelephonyManager) this.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if (this.telephonyManager != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeListener in onPause, so connection callbacks arrive only while the
        // fragment is resumed.
        KandyApplication.getInstance().getCommConnection().addListener(this);
        // callTypes is rebuilt before the reload because the load task reads callTypes when it
        // asks for the types to load.
        populateCallTypes();
        reloadCurrentEvents();
        // Started on every resume and runs off the main thread.
        new MissedCallsTask().execute(new Void[0]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops call-state callbacks before the fragment goes away; the listener is an inner class
        // that holds the fragment.
        if (this.telephonyManager != null) {
            this.telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        KandyApplication.getInstance().removeStateListener(this);
        // Cancels any load still running and drops the reference, so the finished fragment keeps
        // no task.
        cancelLoadTask();
        loadTask = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the listener that onResume added.
        KandyApplication.getInstance().getCommConnection().removeListener(this);
    }

    @Override
    protected final void setupRecyclerView(@NonNull RecyclerView recyclerView) {
        LogManager.logger.debug(LOG_TAG + ":" + "setupRecyclerView");
        // Every handled type uses the same layout manager, an adapter that starts empty, and an
        // animated load with no filter.
        switch (fragmentType) {
            case 0:
                recyclerView.setLayoutManager(new HistoryFragmentLayoutManager(recyclerView.getContext()));
                // The adapter starts with an empty list; reloadEvents fills it through updateItems
                // when the background load finishes.
                adapter = new HistoryLogsAdapter(new ArrayList<>(), recyclerView, activity);
                reloadEvents(null, true);
                recyclerView.setAdapter(adapter);
                // Tells the RecyclerView that changes to its items do not change its own size,
                // which saves layout passes.
                recyclerView.setHasFixedSize(true);
                break;
            case 1:
                recyclerView.setLayoutManager(new HistoryFragmentLayoutManager(recyclerView.getContext()));
                adapter = new HistoryLogsAdapter(new ArrayList<>(), recyclerView, activity);
                reloadEvents(null, true);
                recyclerView.setAdapter(adapter);
                recyclerView.setHasFixedSize(true);
                break;
            case 2:
                recyclerView.setLayoutManager(new HistoryFragmentLayoutManager(recyclerView.getContext()));
                adapter = new HistoryLogsAdapter(new ArrayList<>(), recyclerView, activity);
                reloadEvents(null, true);
                recyclerView.setAdapter(adapter);
                recyclerView.setHasFixedSize(true);
            case 3:
                recyclerView.setLayoutManager(new HistoryFragmentLayoutManager(recyclerView.getContext()));
                adapter = new HistoryLogsAdapter(new ArrayList<>(), recyclerView, activity);
                reloadEvents(null, true);
                recyclerView.setAdapter(adapter);
                recyclerView.setHasFixedSize(true);
        }
    }

    @Override
    protected final void populateCallTypes() {
        // A new Vector is made on each call, so changing fragmentType replaces the list instead of
        // adding to it. A type outside 0 to 3 leaves it empty, and the load then gets no types.
        callTypes = new Vector<>();
        switch (fragmentType) {
            // All calls: every entry of CALL_TYPES, followed by the unanswered incoming and
            // outgoing types.
            case 0: {
                for (int i = 0; i < CALL_TYPES.length; i++) {
                    callTypes.add(CALL_TYPES[i]);
                }
                callTypes.add(EventType.UNANSWERED_INCOMING_VOICE_CALL);
                callTypes.add(EventType.UNANSWERED_INCOMING_VIDEO_CALL);
                callTypes.add(EventType.UNANSWERED_FRING_IN_CALL);
                callTypes.add(EventType.UNANSWERED_OUTGOING_VIDEO_CALL);
                callTypes.add(EventType.UNANSWERED_OUTGOING_VOICE_CALL);
                callTypes.add(EventType.UNANSWERED_FRING_OUT_CALL);
                callTypes.add(EventType.UNANSWERED_HUNT_GROUP_CALL);
                break;
            }
            // Missed calls: the same six types that MissedCallFilter matches, including
            // MISSED_VIDEO_ROOM_CALL, which CALL_TYPES does not contain.
            case 1: {
                callTypes.add(MISSED_CONFERENCE_CALL);
                callTypes.add(MISSED_VIDEO_CALL);
                callTypes.add(MISSED_VOICE_CALL);
                callTypes.add(MISSED_VIDEO_ROOM_CALL);
                callTypes.add(MISSED_FRINGIN_CALL);
                callTypes.add(MISSED_HUNT_GROUP_CALL);
                break;
            }
            // Outgoing calls, including outgoing calls that were not answered.
            case 2: {
                callTypes.add((OUTGOING_VIDEO_CONFERENCE_CALL));
                callTypes.add(OUTGOING_VIDEO_CALL);
                callTypes.add(OUTGOING_VOICE_CALL);
                callTypes.add(OUTGOING_VOICE_CONFERENCE_CALL);
                callTypes.add(FRINGOUT_CALL);
                callTypes.add(UNANSWERED_OUTGOING_VIDEO_CALL);
                callTypes.add(UNANSWERED_OUTGOING_VOICE_CALL);
                callTypes.add(UNANSWERED_FRING_OUT_CALL);
                break;
            }
            // Incoming calls, including hunt group calls and incoming calls that were not
            // answered.
            case 3: {
                callTypes.add(INCOMING_VIDEO_CONFERENCE_CALL);
                callTypes.add(INCOMING_VIDEO_CALL);
                callTypes.add(INCOMING_VOICE_CALL);
                callTypes.add(INCOMING_HUNT_GROUP_CALL);
                callTypes.add(INCOMING_VOICE_CONFERENCE_CALL);
                callTypes.add(FRINGIN_CALL);
                callTypes.add(UNANSWERED_INCOMING_VOICE_CALL);
                callTypes.add(UNANSWERED_INCOMING_VIDEO_CALL);
                callTypes.add(UNANSWERED_FRING_IN_CALL);
                callTypes.add(UNANSWERED_HUNT_GROUP_CALL);

                break;
            }
        }
    }

    @Override
    public final HistoryEventAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onEventsTableUpdated(HashMap<Long, GsmContact> newGsmContactsMap) {
        // The contacts map is ignored; the list reloads with the current filterText and without
        // animation.
        reloadCurrentEvents();
    }


    @Override
    protected final String getSortKey() {
        // Sent to the load task as its second string parameter, after the filter.
        return EventLogLoadTask.TYPE_CALLS;
    }


    @Override
    public final void deleteEvents(@NonNull List<BaseEvent> selectedItems, Runnable onFinished) {
        // No rows are removed until the user confirms in the dialog. onFinished runs after a
        // confirmed delete or after a cancel.
        confirmDelete(selectedItems, onFinished);
    }

    @Override
    public final void deleteEvent(BaseEvent event, @Nullable final Runnable onFinished) {
        // Wraps onFinished so the list first reloads with the current filter and only then calls
        // the caller's callback.
        List<BaseEvent> e = new ArrayList<>();
        e.add(event);
        this.confirmDelete(e, new Runnable() {
            public void run() {
                HistoryCallsFragment.this.applyFilter(filterText);
                if (onFinished != null) {
                    onFinished.run();
                }

            }
        });
    }

    @Override
    public final void confirmDeleteAll() {
        super.confirmDeleteAll();
    }

    /**
     * Removes every stored event whose type is in callTypes, including events hidden by the
     * current filter, and then reloads the list. The base confirmDeleteAll calls this.
     */
    protected final void deleteCallLogs() {
        ((EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable))
                .deleteByTypes(callTypes);
        applyFilter(filterText);
    }

    private void confirmDelete(@NonNull final List<BaseEvent> list, @Nullable final Runnable runnable) {
        BaseAlertDialogFragment fragment = BaseAlertDialogFragment.createWithTitle(R.string.delete_log_title);
        // One event gets the fixed message; for example, three selected events format the plural
        // message with 3.
        if (list.size() == 1) {
            fragment.setMessageResId(R.string.delete_log_message);
        } else {
            fragment.setMessage(String.format(getString(R.string.delete_selected_logs_message), list.size()));
        }

        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            public void onPositive() {

                // Delete all the events
                if (list.size() == adapter.getItemCount()) {
                    // The check compares counts only: selecting 5 rows out of 5 shown takes this
                    // branch and deletes by type, not by the selected ids. The work is posted to a
                    // Handler, so it runs after the dialog callback has returned.
                    new Handler().post(new Runnable() {
                        public void run() {
                            // When this feature flag is on, a second confirmation is shown
                            // instead, and runnable is not called on this path.
                            if (FeatureConfig.getBoolean2("featureShow_dialog_delete_all_call_logs_second_confirmation")) {
                                confirmDeleteAll();
                            } else {
                                ((EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable)).deleteByTypes(HistoryCallsFragment.this.callTypes);
                                if (runnable != null) {
                                    runnable.run();
                                }
                            }
                        }
                    });
                } else {
                    // Fewer rows than the list holds: the deletes run off the main thread, and
                    // onPostExecute calls runnable back on the main thread once they are all done.
                    new AsyncTask() {
                        protected void onPostExecute(Object o) {
                            if (runnable != null) {
                                runnable.run();
                            }
                        }

                        @Nullable
                        protected Object doInBackground(Object[] objects) {
                            EventsTable table = (EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);
                            Iterator eventsIterator = list.iterator();

                            // Iterate over the event and delete them each one by one
                            while (eventsIterator.hasNext()) {
                                BaseEvent event = (BaseEvent) eventsIterator.next();

                                // Each event has its own try block, so one failed delete is logged
                                // and the loop goes on with the rest.
                                try {
                                    ArrayList<Long> eventIdList = null;
                                    if (event.getConsecutiveCount() > 1) {
                                        LogManager.logger.debug("CallLogFragment:deleteEvent:  get list of event ids of the same events (which in one \"event group\")");
                                        eventIdList = event.getMergedRecordIds();
                                    }

                                    if (eventIdList == null) {
                                        LogManager.logger.debug("CallLogFragment:deleteEvent:  no list of event ids of the same events (which in one \"event group\") creatinig new empty list");
                                        eventIdList = new ArrayList();
                                    }

                                    LogManager.logger.debug("CallLogFragment:deleteEvent:  adding current event id to the list of event ids");
                                    eventIdList.add(event.getRecordId());

                                    // Removes the event through the events table.
                                    table.deleteEvent(event);
                                } catch (Exception exception) {
                                    LogManager.logger.error("CAllLogFragment:deleteEvent failed to delete event" + exception);
                                }
                            }
                            return null;
                        }
                    }.execute(new Void[0]);
                }

            }

            // Cancelling still calls runnable, so callers such as deleteEvent still reload and
            // finish their flow.
            public void onNegative() {
                if (runnable != null) {
                    runnable.run();
                }
            }

            public void onNeutral() {

            }
        });
        // The dialog's listener is registered through a static setter just before it is shown.
        fragment.show(getFragmentManager(), "dialog");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Required by the listener interfaces this fragment implements; the call history list does
     * nothing on these notifications.
     */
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

    // Sets callEnded when the phone returns to idle after having been off-hook
    private final class CallEndListener extends PhoneStateListener {

        /**
         * True from an OFFHOOK state until the next IDLE state.
         */
        boolean wasOffHook;

        /**
         * For example, RINGING, then OFFHOOK, then IDLE sets callEnded. RINGING followed straight
         * by IDLE, with the call never answered, does not, because wasOffHook stays false.
         */
        public final void onCallStateChanged(int state, String incomingNumber) {
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                LogManager.logger.verbose("CallLogActivity::EndCallListener number: " + incomingNumber);
            }

            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                this.wasOffHook = true;
                LogManager.logger.verbose("CallLogActivity::EndCallListener OFFHOOK");
            }

            if (state == TelephonyManager.CALL_STATE_IDLE) {
                LogManager.logger.verbose("CallLogActivity::EndCallListener IDLE");
                if (this.wasOffHook) {
                    callEnded = true;
                    this.wasOffHook = false;
                }
            }

        }


    }


}
