/*
 * Shows the message log as a searchable list of timeline events and rebuilds its adapter off the
 * main thread whenever the search text, events, groups or events table change. Most loads go
 * through CreateMessageLogTask, which hands a finished adapter back through onLogReady; onResume
 * also starts a thread that builds one directly. Availability and typing callbacks select or
 * deselect matching rows under lock and set pendingUpdate, and a two-second timer, started in
 * onResume and cancelled in onPause, turns that flag into a refresh on the main thread. Deleting
 * one, several or all conversations needs a confirmation dialog, and with the sync feature flag
 * on, local records are removed only in the history service's success callback.
 */
package com.talsatix.ui.eventlog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.services.calls.UserAddress;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.ixroto.kandy.api.services.group.m;
import com.talsatix.Buddy;
import com.talsatix.ContactManager;
import com.talsatix.GroupManager;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.UserIdConverter;
import com.talsatix.chat.ConversationStateListener;
import com.talsatix.chat.TypingManager;
import com.talsatix.comm.messaging.CommHandler;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.ChatMessage;
import com.talsatix.event.EventNotifier;
import com.talsatix.event.TimelineEvent;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.MultiSelectManager;
import com.talsatix.ui.SearchView;
import com.talsatix.ui.topbar.MenuTopFragment;
import com.talsatix.ui.topbar.TextSelectionListener;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.ui.widget.ProgressWheel;
import com.talsatix.util.AppConfig;
import com.tortanor.ui.TimeLineActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listeners that this class implements are registered in onActivityCreated, onLogReady and
 * onResume, and removed in onPause and onDestroy, so each add has its matching remove in the
 * opposite lifecycle step.
 */
public class MessageLogFragment extends BaseEventLogFragment implements m, GroupManager.GroupListener, ContactManager.ContactEventListener, ConversationStateListener, KandyApplication.ApplicationStateListener, EventNotifier.EventListener, CreateMessageLogTask.LogTaskListener {

    private static final String TAG = "MessageLogFragment";
    /**
     * Set to this in onActivityCreated and passed to every new CreateMessageLogTask, so loads
     * started before that point get a null listener.
     */
    CreateMessageLogTask.LogTaskListener callback;
    /**
     * Guarded by lock; set by presence, typing and application-state callbacks, and cleared only
     * after the timer's posted refreshEvents has run.
     */
    boolean pendingUpdate = false;
    @NonNull
    Object lock = new Object();
    /**
     * Null until the first adapter arrives; afterwards replaced as a whole by onLogReady or by the
     * onResume thread, never changed in place here.
     */
    MessageLogAdapter adapter;
    private View rootView;
    private SearchView searchView;
    private ImageButton newTextButton;
    private LinearLayout emptyLayout;
    private ImageView emptyImage;
    private TextView emptyText;
    private ProgressWheel progressWheel;
    @Nullable
    private Timer refreshTimer;
    @Nullable
    private AsyncTask<String, Void, MessageLogAdapter> loadTask;
    @NonNull
    private CommHandler.ConnectionListener presenceListener = new CommHandler.ConnectionListener() {
        @Override
        public final void onUserAvailability(@NonNull final UserId userId, final boolean available) {
            runOnUiThreadIfActive(new Runnable() {
                @Override
                public final void run() {
                    if (adapter == null) {
                        return;
                    }
                    // All rows with the same user are changed, not just the first; the list itself
                    // is not redrawn here, and pendingUpdate lets the timer refresh within about
                    // two seconds.
                    synchronized (lock) {
                        if (available) {
                            for (BaseEvent event : adapter.getItems()) {
                                if (userId.equals(event.getUserId())) {
                                    adapter.selectContact(event);
                                }
                            }
                        } else {
                            for (BaseEvent event : adapter.getItems()) {
                                if (userId.equals(event.getUserId())) {
                                    adapter.deselectContact(event);
                                }
                            }
                        }
                        pendingUpdate = true;
                    }
                }
            });

        }
    };
    @NonNull
    private SearchView.QueryListener searchListener = new SearchView.QueryListener() {
        @Override
        public final void onQueryChanged(String keyWord) {
            filterByText(keyWord);
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        LogManager.logger.verbose("CallLogFragment:onCreateView");
        rootView = inflater.inflate(R.layout.frag_message_eventlog, container, false);
        searchView = (SearchView) rootView.findViewById(R.id.search);
        searchView.setQueryListener(searchListener);

        // Inflated with no parent because refreshView places this button in the top menu fragment,
        // not in this layout.
        newTextButton = (ImageButton) inflater.inflate(R.layout.ab_image_button, null);
        newTextButton.setImageResource(R.drawable.text_log_new_text);
        newTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Opens TimeLineActivity with no extras, from the application context.
                Intent intent = new Intent(KandyApplication.getInstance().getAppContext(), TimeLineActivity.class);
                startActivity(intent);
            }
        });

        // The empty-state views and progress wheel are shown or hidden only by refreshView; the
        // wheel is hidden on the first refresh and never shown again here.
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.layoutTextsLandingPage);
        emptyImage = (ImageView) rootView.findViewById(R.id.layoutTextsLandingPageImage);
        emptyText = (TextView) rootView.findViewById(R.id.layoutTextsLandingPageText);
        progressWheel = (ProgressWheel) rootView.findViewById(R.id.layoutTextsLandingPageProgress);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs the list view, which exists only after super.onViewCreated has run.
        searchView.attachToListView(getListView());
    }

    @Override
    public final void onLogReady(MessageLogAdapter adapter) {
        LogManager.logger.debug("MessageLogFragment:onMessageLogAdapterCreated: adapter: " + adapter);
        loadTask = null;
        this.adapter = adapter;
        this.setListAdapter(this.adapter);
        // Registered again for each new adapter; onDestroy undoes it with unregister.
        KandyApplication.getInstance().getSettingsManager().addKey(this);
        this.refreshView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogManager.logger.verbose("MessageLogFragment:onActivityCreated");
        // Must be set before reloadContacts, since that passes callback into the task's
        // constructor.
        this.callback = this;
        reloadContacts(searchQuery);
        KandyApplication.getInstance().addStateListener(this);
    }

    public final void hideKeyboard() {
        // Uses the window token of searchBox, a field of the base class, to close the soft
        // keyboard.
        InputMethodManager inputMgr = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
    }

    @Override
    protected final void filterByText(String keyword) {
        // An unchanged keyword causes no reload: with the query "ann", picking "ann" again from
        // the top bar does nothing, while "an" starts a new load.
        if (!this.searchQuery.equals(keyword)) {
            this.searchQuery = keyword;
            reloadWithFilter(this.searchQuery);
        }
    }

    private void reloadContacts(String filter) {
        // The task gets the current searchQuery field as its one string argument.
        LogManager.logger.debug("MessageLogFragment:reloadContacts: filter: " + filter);
        // Cancelling first keeps at most one load task running from this fragment.
        cancelLoadTask();
        this.loadTask = new CreateMessageLogTask(this.callback, this.getActivity());
        // executeOnExecutor on THREAD_POOL_EXECUTOR lets this load run beside other AsyncTasks,
        // while execute queues it on the default executor.
        if (AppConfig.useThreadPoolExecutor) {
            this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{this.searchQuery});
        } else {
            this.loadTask.execute(new String[]{this.searchQuery});
        }
    }

    private void cancelLoadTask() {
        // A task already cancelled is left alone, and a task that has delivered was set to null in
        // onLogReady.
        if (this.loadTask != null && !this.loadTask.isCancelled()) {
            LogManager.logger.debug("MessageLogFragment:cancelAsyncMessageLogAdapterThreadIfNeeded:  mCreateMessageLogAsyncTask: cancel");
            this.loadTask.cancel(true);
        }
    }

    private void reloadWithFilter(final String filter) {
        // Starts the load from the main thread, where AsyncTask must be executed; if the activity
        // is gone or finishing, nothing is loaded.
        this.runOnUiThreadIfActive(new Runnable() {
            @Override
            public final void run() {
                reloadContacts(filter);
            }
        });
    }

    /**
     * Synchronized on the fragment, not on lock. Both steps are posted: the reload and a
     * refreshView that uses the current adapter, so the view first shows the old data and
     * onLogReady refreshes it again when the new adapter is ready.
     */
    final synchronized void refreshEvents() {
        LogManager.logger.debug("MessageLogFragment:onDataChange: ");
        reloadWithFilter(searchQuery);
        this.runOnUiThreadIfActive(new Runnable() {
            @Override
            public final void run() {
                refreshView();
            }
        });
    }

    @Override
    public void onNewEvent(EventNotifier notifier, ArrayList<? extends BaseEvent> object) {
        LogManager.logger.debug("MessageLogFragment:onNewEvent: UPDATE NOTIFICATION Event: " + object);
        // Events are dropped while there is no activity or it is finishing.
        if (!(this.getActivity() == null || this.getActivity().isFinishing())) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    refreshEvents();
                }
            });

        }
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The header title is read from position minus 1, floored at 0, so positions 0 and 1 both
        // give item 0. The item actions in onContextItemSelected use the same adjusted position.
        TimelineEvent event = (TimelineEvent) adapter.getItem(Math.max(0, info.position - 1));
        menu.setHeaderTitle(event.getTitle());

        // The item ids 1, 2 and 3 are the cases handled in onContextItemSelected.
        menu.add(0, 1, 0, getString(R.string.delete_message_log));
        menu.add(0, 2, 0, getString(R.string.delete_message_log_all));
        menu.add(0, 3, 0, getString(R.string.message_log_contact_info));
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case 1:
                // Goes through deleteEvents with a one-item list; when the log holds only that one
                // row, counts match and the delete-all dialog is shown instead.
                TimelineEvent event = (TimelineEvent) adapter.getItem(Math.max(0, menuInfo.position - 1));
                List<BaseEvent> events = new ArrayList<>();
                events.add(event);
                deleteEvents(events, null);
                break;
            case 2:
                deleteAllEvents();
                break;
            case 3:
                // The profile opens with the event's buddy cast to GsmContact.
                final int position = Math.max(0, menuInfo.position - 1);
                TimelineEvent event2 = (TimelineEvent) adapter.getItem(position);
                ContactsActionsHelper.openProfile((GsmContact) event2.getBuddy(), this.getActivity());
                break;
        }

        // Returns true for every item id, including ids not listed in the switch.
        return true;
    }

    /**
     * Decides between the delete-all dialog and a count-based confirmation. With 3 rows and all 3
     * passed in, deleteAllEvents runs and callback runs at once, before that dialog is answered;
     * with 3 rows and 2 passed in, the message names 2 conversations.
     */
    public final void deleteEvents(@NonNull final List<BaseEvent> events, @Nullable final Runnable callback) {
        // With sync on and no network, a dialog is shown and the method returns without running
        // callback.
        if (FeatureConfig.getBoolean("featureEnable_sync_events") && DialogHelper.showNoNetworkDialogIfNeeded(getActivity())) {
            return;
        }

        final BaseAlertDialogFragment dialogFragment = BaseAlertDialogFragment.createWithTitle(R.string.delete_title);

        if (adapter.getCount() == events.size()) {
            deleteAllEvents();
            if (callback != null) {
                callback.run();
            }
        } else {
            if (events.size() == 1) {
                // A single event is cast to ChatMessage; both strings are formatted with the
                // buddy's name, and isBlocked() picks the one shown.
                ChatMessage chatMessage = (ChatMessage) events.get(0);
                String name = chatMessage.getBuddy().getName();
                String stringFormat1 = String.format(getString(R.string.delete_user_converstion_text), name);
                String StringFormat2 = String.format(getString(R.string.delete_group_converstion_text), name);
                dialogFragment.setMessage(chatMessage.getBuddy().isBlocked() ? StringFormat2 : stringFormat1);
            } else {
                dialogFragment.setMessage(String.format(getString(R.string.delete_number_of_converstions_text), events.size()));
            }

            BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
                @Override
                public final void onPositive() {
                    // Local-only path: each event's conversation and record are deleted in turn;
                    // an exception is logged and the loop goes on with the next event.
                    if (!FeatureConfig.getBoolean("featureEnable_sync_events")) {
                        for (BaseEvent event : events) {
                            try {
                                KandyApplication.getInstance().getImManager().deleteConversation(((TimelineEvent) event).getBuddy());
                                ((ChatMessage) event).deleteRecord();
                            } catch (Exception e) {
                                LogManager.logger.error("MessageLogFragment:deleteEvent failed to delete event" + e);
                            }
                        }
                        refreshEvents();
                    } else {
                        // Events whose user id gives no record are skipped, so the address list
                        // can be shorter than events, or empty.
                        final ProgressDialog dialog = DialogHelper.showProgressDialog(getActivity(), null, getString(R.string.deleting_messages_dialog_text));
                        final ArrayList<UserAddress> deleteToKandyList = new ArrayList<>();
                        for (BaseEvent event : events) {
                            UserAddress rec = UserIdConverter.toKandyRecord(event.getUserId());
                            if (rec != null) {
                                deleteToKandyList.add(rec);
                            }
                        }
                        // The two-argument a receives a response code and message and shows a
                        // failure toast; the no-argument a deletes locally and then refreshes.
                        KandySdk.getServices().getHistory().a(deleteToKandyList, new OperationCallback() {
                            @Override
                            public final void a(int responseCode, String errMsg) {
                                LogManager.logger.debug("MessageLogFragment.handleDelete(...).new BaseAlertDialogFragmentListener() {...}.doPositiveClick().new KandyResponseListener() {...}:onRequestFailed:  responseCode = " + responseCode + " err = " + errMsg);
                                MessageLogFragment.this.runOnUiThreadIfActive(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        Toast.makeText(getActivity(), getString(R.string.delete_messages_failed_text), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public final void a() {
                                LogManager.logger.debug("MessageLogFragment.handleDelete(...).new BaseAlertDialogFragmentListener() {...}.doPositiveClick().new KandyResponseListener() {...}:onRequestSucceded:  ");
                                // The local deletes run on whatever thread calls a(); only
                                // dismissing the dialog and refreshing are posted to the main
                                // thread.
                                for (BaseEvent event : events) {
                                    try {
                                        KandyApplication.getInstance().getImManager().deleteConversation(((TimelineEvent) event).getBuddy());
                                        ((ChatMessage) event).deleteRecord();
                                    } catch (Exception e) {
                                        LogManager.logger.error("MessageLogFragment:deleteEvent failed to delete event" + e);
                                    }
                                }
                                MessageLogFragment.this.runOnUiThreadIfActive(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        refreshEvents();
                                    }
                                });
                            }
                        });
                    }
                    // Runs as soon as the positive handler has started the deletion, so on the
                    // sync path it can run before the history service answers.
                    if (callback != null) {
                        callback.run();
                    }
                }

                @Override
                public final void onNegative() {
                    // Cancelling the dialog also runs callback, so a caller can treat answered and
                    // cancelled alike.
                    if (callback != null) {
                        callback.run();
                    }
                }

                @Override
                public final void onNeutral() {
                }
            });

            dialogFragment.show(getFragmentManager(), "dialog");
        }
    }

    public final void deleteAllEvents() {
        // Same network check as deleteEvents; with sync off, deletion is local only.
        if (FeatureConfig.getBoolean("featureEnable_sync_events") && DialogHelper.showNoNetworkDialogIfNeeded(this.getActivity())) {
            return;
        }
        BaseAlertDialogFragment dialogFragment = BaseAlertDialogFragment.createWithTitle(R.string.delete_message_title);
        dialogFragment.setMessageResId(R.string.delete_all_converstions_text);
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public final void onPositive() {
                if (!FeatureConfig.getBoolean("featureEnable_sync_events")) {
                    KandyApplication.getInstance().getImManager().deleteAllConversations();
                    ((EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable)).deleteByTypes(adapter.getAllowedTypes());
                    MessageLogFragment.this.runOnUiThreadIfActive(new Runnable() {
                        @Override
                        public final void run() {
                            refreshEvents();
                            // Any multi-selection is ended once the list has been reloaded.
                            getLogOptions().multiSelectManager().cancelMultiSelection();
                        }
                    });
                } else {
                    final ProgressDialog dialog = DialogHelper.showProgressDialog(getActivity(), null, getString(R.string.deleting_messages_dialog_text));
                    // This call to a takes only the callback, unlike the per-event delete, which
                    // also passes addresses.
                    KandySdk.getServices().getHistory().a(new OperationCallback() {
                        @Override
                        public final void a(int responseCode, String errMsg) {
                            LogManager.logger.debug("MessageLogFragment.handleDeleteAll().new BaseAlertDialogFragmentListener() {...}.doPositiveClick().new KandyResponseListener() {...}:onRequestFailed:  responseCode = " + responseCode + " err = " + errMsg);
                            MessageLogFragment.this.runOnUiThreadIfActive(new Runnable() {
                                @Override
                                public final void run() {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    Toast.makeText(getActivity(), getString(R.string.delete_messages_failed_text), Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public final void a() {
                            LogManager.logger.debug("MessageLogFragment.handleDeleteAll().new BaseAlertDialogFragmentListener() {...}.doPositiveClick().new KandyResponseListener() {...}:onRequestSucceded:  ");
                            // Conversations are deleted before the events rows, both on the
                            // callback's thread; the dialog is dismissed only after the refresh is
                            // posted.
                            KandyApplication.getInstance().getImManager().deleteAllConversations();
                            ((EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable)).deleteByTypes(adapter.getAllowedTypes());
                            MessageLogFragment.this.runOnUiThreadIfActive(new Runnable() {
                                @Override
                                public final void run() {
                                    refreshEvents();
                                    getLogOptions().multiSelectManager().cancelMultiSelection();
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            });

                        }
                    });
                }
            }

            @Override
            public final void onNeutral() {
            }

            @Override
            public final void onNegative() {
            }
        });
        dialogFragment.show(this.getFragmentManager(), "dialog");
    }

    /**
     * Runs only with a live activity. It sets the new-text button on the top menu on every call
     * and then switches between the empty state, with search hidden, and the list, with search
     * shown, a title and a text listener that feeds filterByText.
     */
    final void refreshView() {
        LogManager.logger.debug("MessageLogFragment:handleView: ");
        if (this.getActivity() != null && !this.getActivity().isFinishing() && this.getActivity().getSupportFragmentManager() != null) {
            final MenuTopFragment fragment = ((MenuTopFragment) this.getActivity().getSupportFragmentManager().findFragmentById(R.id.menu_top_id));
            fragment.setActionButton(newTextButton);
            progressWheel.setVisibility(View.GONE);
            // Reads adapter's count, so this needs an adapter to have been delivered.
            if (adapter.getCount() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                emptyImage.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                fragment.hideSearch();
            } else {
                emptyLayout.setVisibility(View.GONE);
                emptyImage.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                fragment.showSearch();
                fragment.setTitle(R.string.message_log_title);
                fragment.setTextSelectionListener(new TextSelectionListener() {
                    @Override
                    public final void onTextSelected(String query) {
                        filterByText(query);
                    }
                });
            }
        } else {
            LogManager.logger.warn("MessageLogFragment:handleView: getActivity() == null ignore and return");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KandyApplication.getInstance().getSettingsManager().unregister(this);
        KandyApplication.getInstance().removeStateListener(this);
        cancelLoadTask();
        loadTask = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        KandyApplication.getInstance().getCommConnection().addListener(this);
        reloadWithFilter(null);
        TypingManager.getInstance().addListener(this);

        // onPause sets the timer to null, so each resume normally gets a new Timer; a cancelled
        // Timer can't take new tasks.
        if (this.refreshTimer == null) {
            refreshTimer = new Timer();
        }
        // Refreshes the list on the main thread whenever an update is pending
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public final void run() {
                // First run at 0 ms, then every 2000 ms. The lock is held only to read the flag
                // and post; the flag is cleared inside the posted runnable, after refreshEvents,
                // on the main thread.
                synchronized (lock) {
                    if (pendingUpdate) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public final void run() {
                                refreshEvents();
                                synchronized (lock) {
                                    pendingUpdate = false;
                                }
                            }
                        });
                    }
                }
            }
        }, 0, 2000);

        // This builds a second adapter with the current search query, off the main thread, alongside
        // the load task started by reloadWithFilter above. Whichever of the two hands its adapter
        // over last is the one the list shows.
        final String query = searchQuery;
        new Thread() {

            @Override
            public void run() {
                LogManager.logger.debug("MessageLogFragment.createMessageLogAdapterThread().new Thread() {...}:run:  ");
                // Built and filtered on this background thread; only the handover below runs on
                // the main thread.
                final MessageLogAdapter newAdapter = new MessageLogAdapter(getLogOptions(), getActivity());
                newAdapter.filter(query);
                MessageLogFragment.this.runOnUiThreadIfActive(new Runnable() {
                    @Override
                    public final void run() {
                        LogManager.logger.debug("MessageLogFragment.createMessageLogAdapterThread().new runOnUiThread");
                        adapter = newAdapter;
                        MessageLogFragment.this.setListAdapter(adapter);
                        // Registers the fragment again for each adapter it installs, as onLogReady
                        // does.
                        KandyApplication.getInstance().getSettingsManager().addKey(MessageLogFragment.this);
                        refreshView();
                    }
                });
            }
        }.start();
        /*
         * Register this class to receive group details changes updates.
         */
        LogManager.logger.debug(TAG + ":onCreate():registerForGroupDetailChanges");
        // Group change callbacks arrive only between here and onPause.
        GroupManager.getInstance().addGroupListener(this);
        GroupManager.getInstance().addKey(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        KandyApplication.getInstance().getCommConnection().removeListener(this);
        if (CommHandler.isInitialized()) {
            CommHandler.getInstance().removeListener(this.presenceListener);
        }
        TypingManager.getInstance().removeListener(this);
        // Cancel stops future ticks, purge drops cancelled tasks from the timer's queue, and
        // setting the field to null makes onResume create a new timer.
        this.refreshTimer.cancel();
        this.refreshTimer.purge();
        this.refreshTimer = null;
        // Selections from availability or typing are cleared so none remain after the fragment
        // resumes.
        if (adapter != null) {
            adapter.clearSelection();
        }

        /*
         * Unregister this class from group details changes updates.
         */
        LogManager.logger.debug(TAG + ":onDestroy():unregisterForGroupDetailChanges");
        GroupManager.getInstance().removeGroupListener(this);
        GroupManager.getInstance().unregister(this);

    }

    @Override
    public void onEventsTableUpdated(HashMap<Long, GsmContact> map) {
        LogManager.logger.debug("MessageLogFragment:onFringEventsTableUpdated: ");
        reloadWithFilter(searchQuery);
    }

    @Override
    public void onBuddyChanged(ArrayList<Buddy> buddies) {
    }

    @Override
    public void onBuddyAdded(ArrayList<Buddy> buddies) {
    }

    @Override
    public void onNativeContactsUpdated(HashMap<Long, GsmContact> nativeMap) {
    }

    @Override
    public void onFavoritesTableUpdated() {
    }

    @Override
    public void onBlockedContactsUpdated() {
    }

    @Override
    public void onSyncFinished() {
    }

    @Override
    public void onApplicationStateChanged(KandyApplication.ApplicationState state) {
        // For any state other than SESSION_CREATED, pendingUpdate becomes true if any item is
        // selected. With items [selected, unselected] it becomes true, and with an empty list it
        // becomes false. Before the first adapter arrives it is left as is.
        if (state != KandyApplication.ApplicationState.SESSION_CREATED && adapter != null) {
            synchronized (lock) {
                this.pendingUpdate = false;
                for (BaseEvent event : adapter.getItems()) {
                    pendingUpdate |= adapter.isContactSelected(event);
                }
            }
        }

    }

    @Override
    public void onEventDeleted(EventNotifier notifier) {
        refreshEvents();
    }

    public final void setupListView(@NonNull final MessageLogAdapter.MessageLogHost host) {
        // The list's context menu is served by this fragment's onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(@NonNull AdapterView<?> parent, View view,
                                          int position, long id) {
                // Uses the raw click position through getItemAtPosition and passes the event to
                // the host's openTimeline.
                TimelineEvent event = (TimelineEvent) parent.getItemAtPosition(position);
                host.openTimeline(event);
            }
        });
    }

    @Override
    @Nullable
    public final MessageLogAdapter.MessageLogHost getLogOptions() {
        // Returns the activity only when it implements MessageLogHost, and null otherwise or with
        // no activity.
        LogManager.logger.debug("MessageLogFragment:getMessageLogCallback: ");
        return null != getActivity() && getActivity() instanceof MessageLogAdapter.MessageLogHost ? (MessageLogAdapter.MessageLogHost) getActivity() : null;
    }

    public final MultiSelectManager.ListCallback<BaseEvent> getAdapter() {
        // Returns the adapter as a multi-select list callback; null before the first adapter
        // arrives.
        return this.adapter;
    }

    public final boolean isSearchActive() {
        // Calling this clears and hides the search view, returning whatever clearAndHide reports.
        return this.searchView.clearAndHide();
    }

    @Override
    public void onGroupDestroyed(com.ixroto.kandy.api.services.f.GroupDestroyed event) {
        // Group destroyed, updated, joined, kicked and left events all reload the list with the
        // current query.
        LogManager.logger.debug("MessageLogFragment:onGroupDestroyed: UPDATE NOTIFICATION Event: " + event);
        reloadWithFilter(searchQuery);
    }

    @Override
    public void onGroupUpdated(com.ixroto.kandy.api.services.f.GroupUpdated event) {
        LogManager.logger.debug("MessageLogFragment:onGroupUpdated: UPDATE NOTIFICATION Event: " + event);
        reloadWithFilter(searchQuery);
    }

    @Override
    public void onParticipantJoined(com.ixroto.kandy.api.services.group.ParticipantsJoined event) {
        LogManager.logger.debug("MessageLogFragment:onParticipantJoined: UPDATE NOTIFICATION Event: " + event);
        reloadWithFilter(searchQuery);
    }

    @Override
    public void onParticipantKicked(com.ixroto.kandy.api.services.f.ParticipantsKicked event) {
        LogManager.logger.debug("MessageLogFragment:onParticipantKicked: UPDATE NOTIFICATION Event: " + event);
        reloadWithFilter(searchQuery);

    }

    @Override
    public void onParticipantLeft(com.ixroto.kandy.api.services.f.ParticipantsLeft event) {
        LogManager.logger.debug("MessageLogFragment:onParticipantLeft: UPDATE NOTIFICATION Event: " + event);
        reloadWithFilter(searchQuery);
    }

    @Override
    public void onGroupNameChanged(String groupSid, UserId groupOwnerId) {
        // A group name change is only logged; the list is not reloaded.
        LogManager.logger.debug("MessageLogFragment:onGroupNameChanged: UPDATE NOTIFICATION");

    }

    @Override
    public void onGroupImageChanged(UserId groupOwnerId) {
        // A new group image only redraws the current rows; the adapter is not rebuilt.
        LogManager.logger.debug("MessageLogFragment:onGroupImageChanged: UPDATE NOTIFICATION");

        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onGroupsListChanged() {
        // A change to the groups list reloads the list.
        LogManager.logger.debug("MessageLogFragment:onGroupsListChanged: UPDATE NOTIFICATION");
        reloadWithFilter(null);
    }

    private void runOnUiThreadIfActive(Runnable runnable) {
        // Runs the task on the main thread only with a live, non-finishing activity; otherwise it
        // is dropped, so deletion callbacks that arrive late do not dismiss their progress dialog
        // or refresh.
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            getActivity().runOnUiThread(runnable);
        } else {
            LogManager.logger.debug("MessageLogFragment.createMessageLogAdapterThread: before runOnUiThread getActivity() == null OR finishing");
        }
    }

    @Override
    public final void onTypingStateChanged(UserId userId, UserId targetUserId, boolean isTyping) {
        this.presenceListener.onUserAvailability(userId, isTyping);
    }
}
