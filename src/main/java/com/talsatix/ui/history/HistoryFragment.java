/*
 * Base for the history lists. It holds the RecyclerView, the adapter, the event types to show, the
 * current filter text and the one running load task. createView inflates the layout, reads the
 * fragment type from the arguments, and then asks the subclass for its type list and its
 * RecyclerView setup. Every reload cancels the previous load and starts an EventLogLoadTask with
 * the filter and the subclass's sort key; its callback fills the adapter and switches between the
 * list and the empty placeholder. While resumed, the fragment is registered with the event
 * notifier, and both new and deleted events lead to onEventsTableUpdated. Delete-all removes
 * events locally, or, with event sync enabled, first through the history service.
 */
package com.talsatix.ui.history;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.talsatix.ContactManager;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.EventNotifier;
import com.talsatix.event.EventType;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.HistoryActivity;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.util.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Base class for history fragments
 */
public abstract class HistoryFragment extends Fragment implements ContactManager.ContactEventListener, KandyApplication.ApplicationStateListener, EventNotifier.EventListener {

    private static final String TAG = HistoryFragment.class.getSimpleName();

    protected RecyclerView recyclerView;
    protected HistoryActivity activity;
    protected View emptyView;
    protected HistoryEventAdapter adapter;
    /**
     * Filled by the subclass's populateCallTypes and read by the load task through loadEvents.
     */
    protected Vector<EventType> callTypes;
    /**
     * Read from the "frag_arg_type" argument in createView, or set through setFragmentType.
     */
    protected int fragmentType;
    @Nullable
    protected EventLogLoadTask loadTask;
    @NonNull
    protected String filterText = "";
    // Texts of the empty-list placeholder
    private TextView emptyTitleView;
    private TextView emptySubtitleView;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();

        if (activity != null && activity instanceof HistoryActivity) {
            this.activity = (HistoryActivity) activity;
            // The adapter is normally built by setupRecyclerView during onCreateView, which comes
            // before this callback, so the listener can be attached here.
            if (adapter != null) {
                adapter.setListener(this.activity);
            }

        }
    }

    /** While resumed, an event stored or deleted changes the events table: the list reloads as onEventsTableUpdated does. */
    @Override
    public void onResume() {
        super.onResume();
        KandyApplication.getInstance().getSettingsManager().addKey(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the registration made in onResume.
        KandyApplication.getInstance().getSettingsManager().unregister(this);
    }

    @Override
    public void onNewEvent(@NonNull EventNotifier notifier, @NonNull ArrayList<? extends BaseEvent> events) {
        // Passes a null map, so overrides must accept null; HistoryCallsFragment ignores the map.
        onEventsTableUpdated(null);
    }

    @Override
    public void onEventDeleted(@NonNull EventNotifier notifier) {
        onEventsTableUpdated(null);
    }

    public final void setFilter(String text) {
        applyFilter(text);
    }

    protected final void applyFilter(final String text) {
        // Stored before the reload is posted, so updateEmptyState sees the new filter when results
        // arrive.
        filterText = text;
        runIfAttached(new Runnable() {
            public final void run() {
                reloadEvents(text, true);
            }
        });
    }

    protected final void reloadEvents(final String filter, final boolean animate) {
        LogManager.logger.debug("HistoryFragment:reloadEvents: filter: " + filter);
        LogManager.logger.debug("HistoryFragment:reloadEvents: animate: " + animate);
        // Cancels the previous load so only the latest request keeps running.
        cancelLoadTask();
        loadTask = new EventLogLoadTask() {

            public final Vector<EventType> loadEvents() {
                // Returns the callTypes reference as it is when the task asks, so a later
                // populateCallTypes affects later loads only.
                return callTypes;
            }

            public final void onEventsLoaded(ArrayList<BaseEvent> loadedArray) {
                LogManager.logger.debug("HistoryFragment:reloadEvents:doPostExecute");
                // Filter changes pass true and update the adapter with updateItems. Table updates
                // pass false and replace all items, followed by a full notifyDataSetChanged.
                if (animate) {
                    adapter.updateItems(loadedArray);
                } else {
                    adapter.setItems(loadedArray);
                    LogManager.logger.debug("HistoryFragment:  historyEventAdapter.notifyDataSetChanged");
                    adapter.notifyDataSetChanged();
                }

                // Runs after every load, so the placeholder follows the new item count.
                updateEmptyState();
            }


        };
        if (this.loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            LogManager.logger.warn(TAG + ":" + "reloadEvents: LoadHistoryEventsTask is already running, return.");
        } else {
            // The flag picks the shared thread pool, where loads may run in parallel, or plain
            // execute, which runs tasks one after another. Both pass the filter and the sort key
            // as the task's parameters.
            if (AppConfig.useThreadPoolExecutor) {
                this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{filter, getSortKey()});
            } else {
                this.loadTask.execute(new String[]{filter, getSortKey()});
            }

        }
    }

    protected final void cancelLoadTask() {
        // A task that is already cancelled is skipped. The reference is kept, so callers decide
        // whether to clear it.
        if (this.loadTask != null && !loadTask.isCancelled()) {
            LogManager.logger.debug("HistoryFragment:cancelAsyncMessageLogAdapterThreadIfNeeded:  mLoadHistoryEventsTask: cancel");
            this.loadTask.cancel(true);
        }
    }


    @NonNull
    protected final View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.history_fragment, container, false);

        recyclerView = v.findViewById(R.id.history_event_list);
        emptyView = v.findViewById(R.id.history_empty_list_view);
        emptyTitleView = emptyView.findViewById(R.id.layoutTextsLandingPageTitle);
        emptySubtitleView = emptyView.findViewById(R.id.layoutTextsLandingPageText);
        if (emptyTitleView != null){
            emptyTitleView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_medium));
        }
        if (emptySubtitleView != null){
            emptySubtitleView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
        }
        // Additions and removals animate over 150 ms instead of the animator's default length.
        DefaultItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(150);
        animator.setRemoveDuration(150);
        recyclerView.setItemAnimator(animator);
        // Needs arguments to be set; if "frag_arg_type" is missing, type 0 is used. callTypes must
        // be filled before setupRecyclerView because the setup already starts a load that reads
        // it.
        fragmentType = getArguments().getInt("frag_arg_type", 0);
        populateCallTypes();
        setupRecyclerView(recyclerView);

        return v;
    }

    /**
     * Runs the runnable on the UI thread only while an activity is attached and not finishing;
     * otherwise the work is dropped and only logged. runOnUiThread runs it at once when called
     * from the UI thread.
     */
    protected final void runIfAttached(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            getActivity().runOnUiThread(runnable);
        } else {
            LogManager.logger.debug("MessageLogFragment.createMessageLogAdapterThread: before runOnUiThread getActivity() == null OR finishing");
        }
    }

    protected abstract void populateCallTypes();

    protected abstract void setupRecyclerView(RecyclerView recyclerView);

    public abstract HistoryEventAdapter getAdapter();

    protected abstract String getSortKey();

    public abstract void deleteEvents(List<BaseEvent> selectedItems, Runnable onFinished);

    public void confirmDeleteAll() {
        // With sync enabled and no network, the no-network dialog is shown and no confirmation is
        // asked.
        if (FeatureConfig.getBoolean2("featureEnable_sync_events") && DialogHelper.showNoNetworkDialogIfNeeded(getActivity())) {
            return;
        }

        BaseAlertDialogFragment fragment = BaseAlertDialogFragment.createWithTitle(R.string.delete_message_title);
        fragment.setMessageResId(R.string.delete_all_converstions_text);
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public void onPositive() {
                // Local delete
                if (!FeatureConfig.getBoolean2("featureEnable_sync_events")) {
                    // Deletes right away on the calling thread, then clears the adapter, the
                    // placeholder state and the multi-select selection on the UI thread.
                    deleteCallLogs();

                    runIfAttached(new Runnable() {
                        @Override
                        public void run() {
                            adapter.clearItems();
                            updateEmptyState();
                            activity.getMultiSelectManager().clearSelection();
                        }
                    });
                    return;
                }

                // Delete messages in Sync
                final ProgressDialog progressDialog = DialogHelper.showProgressDialog(getActivity(), null, getString(R.string.deleting_messages_dialog_text));

                // The history service's success callback a() does the same local delete and UI
                // clearing as the local path, and also closes the progress dialog. The failure
                // callback a(int, String) only closes the dialog and shows a toast, so local call
                // logs stay in place.
                KandySdk.getServices().getHistory().a(new OperationCallback() {
                    @Override
                    public void a() {
                        LogManager.logger.debug("MessageLogFragment.handleDeleteAll().new BaseAlertDialogFragmentListener() {...}.doPositiveClick().new KandyResponseListener() {...}:onRequestSucceded:  ");
                        deleteCallLogs();

                        runIfAttached(new Runnable() {
                            @Override
                            public void run() {
                                adapter.clearItems();
                                updateEmptyState();
                                activity.getMultiSelectManager().clearSelection();
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    }

                    @Override
                    public void a(int responseCode, String err) {
                        LogManager.logger.debug("MessageLogFragment.handleDeleteAll().new BaseAlertDialogFragmentListener() {...}.doPositiveClick().new KandyResponseListener() {...}:onRequestFailed:  responseCode = " + responseCode + " err = " + err);
                        runIfAttached(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(getActivity(), getString(R.string.delete_messages_failed_text), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });
        fragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Wraps one item in a list and hands it to deleteEvents; HistoryCallsFragment overrides this
     * to reload first.
     */
    public void deleteEvent(BaseEvent itemToDelete, Runnable onDone) {
        List<BaseEvent> e = new ArrayList<>();
        e.add(itemToDelete);

        deleteEvents(e, onDone);
    }

    protected final void updateEmptyState() {
        // With no items and a filter such as "ann", the title shows the no-results text and the
        // subtitle is hidden. With no items and an empty filter, the landing title and subtitle
        // are shown.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(filterText)) {
                if (this.emptyTitleView != null) {
                    this.emptyTitleView.setText(R.string.search_no_results);
                }
                if (this.emptySubtitleView != null) {
                    this.emptySubtitleView.setVisibility(View.GONE);
                }
            } else {
                if (this.emptyTitleView != null) {
                    this.emptyTitleView.setText(R.string.texts_landing_title);
                }
                if (this.emptySubtitleView != null) {
                    this.emptySubtitleView.setVisibility(View.VISIBLE);
                }
            }
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    protected final void reloadCurrentEvents() {
        runIfAttached(new Runnable() {
            public final void run() {
                // Reuses the stored filterText and replaces the items without animation.
                reloadEvents(filterText, false);
            }
        });

    }

    protected abstract void deleteCallLogs();


    public final void setFragmentType(int type) {
        // Rebuilds callTypes for the new type, then reloads with animation through applyFilter;
        // the adapter itself is kept.
        fragmentType = type;
        populateCallTypes();
        applyFilter(filterText);
    }


    /**
     * A LinearLayoutManager that turns on predictive item animations, so RecyclerView can also
     * animate rows that move in from or out to positions off screen.
     */
    public class HistoryFragmentLayoutManager extends LinearLayoutManager {

        public HistoryFragmentLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return true;
        }
    }

}
