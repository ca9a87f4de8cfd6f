/*
 * Shows one contact's conversation timeline (chats, calls or both, chosen by a TimelineFilter) as
 * an expandable list and handles the actions on it: calling, sending, resending, copying, deleting
 * and forwarding messages, and marking events read. The list is filled by a TimelineAdapter that
 * buildUi creates on a background AsyncTask and attaches in onPostExecute; onPause detaches the
 * adapter from its database and onResume attaches it again, or rebuilds it when the displayed user
 * changed. The fragment shares the static ContactContext session contact with the rest of the app,
 * reloading it in the constructor and in onResume. The forwarded message sits in a static field
 * between the contact picker launch and onActivityResult. onCreateView must run before buildUi,
 * which uses the banner view and root view it creates.
 */
package com.talsatix.ui.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatix.CallManager;
import com.talsatix.ChatManager;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.KeyedRegistry;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.TimelineAdapter;
import com.talsatix.TimelineAdapter.TimelineFilter;
import com.talsatix.UserId;
import com.talsatix.UserIdConverter;
import com.talsatix.camera.CallType;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.chat.ConversationStateListener;
import com.talsatix.chat.TypingManager;
import com.talsatix.collaboration.UpdateManager;
import com.talsatix.comm.AndroidDeviceConnectivityMonitor;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.comm.answer.CallException;
import com.talsatix.comm.messaging.CommHandler;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactIdentity;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.db.ContactsPrefsTable;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.dto.MediaDTO;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.ChatMessage;
import com.talsatix.event.EventNotifier;
import com.talsatix.event.EventType;
import com.talsatix.framework.ValueCallback;
import com.talsatix.framework.ValueHolder;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.helpers.SmsSendHelper;
import com.talsatix.log.LogManager;
import com.talsatix.rating.MarketRateManager;
import com.talsatix.session2.ContactContext;
import com.talsatix.ui.addressbook.BlockContactsHelper;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.eventlog.EventLogAdapter;
import com.talsatix.ui.frag.ExpandableListFragment;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.util.AppConfig;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.GroupDetailsActivity;
import com.tortanor.ui.SelectContactActivity;
import com.tortanor.ui.TimeLineActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Acts as a listener for conversation typing, application state, call state and event
 * notifications, and as a KeyedRegistry.Filter through test. onActivityCreated registers it with
 * the call manager, the typing manager, the settings manager (passed there both as listener and as
 * filter) and the application; onDestroy removes every one of these registrations.
 */
public class TimeLineFragment extends ExpandableListFragment implements
        ConversationStateListener, KandyApplication.ApplicationStateListener, CallManager.InCallChangedListener,
        EventNotifier.EventListener, KeyedRegistry.Filter {
    /**
     * Read once when the class loads, so a change to this feature flag only takes effect in a new
     * process; it is passed to the contact picker as the "selectContactFromRemoteAB" extra when a
     * message is forwarded.
     */
    static final boolean showRemoteOnly = FeatureConfig.getBoolean2("contacts_showRemoteOnly");
    /**
     * This is the image view to handle future avatar request.
     */
    @Nullable
    protected ImageView avatarView = null;
    /**
     * This is the title view of the timeline.
     */
    @Nullable
    protected TextView titleView = null;
    /**
     * This is the Adapter for the timeLine.
     */
    @Nullable
    TimelineAdapter timeLineAdapter = null;
    /**
     * The view filter that will be shown on this screen (all events, chats only, call only).
     */
    @Nullable
    TimelineFilter viewType;
    /**
     * Set when the displayed user changed and the UI has to be rebuilt.
     */
    boolean userChanged = false;
    /**
     * The user whose timeline is displayed.
     */
    @Nullable
    private UserId userId = null;
    /**
     * DID-in of the displayed conversation.
     */
    @Nullable
    private String didIn = null;
    /**
     * Set from the hosting activity in onActivityCreated, so the host must be a BaseKandyActivity;
     * startCall hands it to ContactsActionsHelper.startCall.
     */
    private BaseKandyActivity kandyActivity;
    /**
     * Only read and written through isUpdating and setUpdating; nothing else in this class looks
     * at it.
     */
    private boolean updating;
    @NonNull
    private Handler handler2 = new Handler();
    @NonNull
    ChatManager.ChatListener typingListener = new ChatManager.ChatListener() {};
    @NonNull
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(@NonNull View v) {
            if (v.getId() == R.id.ok) {
                // Uses the displayed user's name as the group id, so userId must already have been
                // set by the constructor or by onResume when the banner is tapped.
                startActivity(new Intent(v.getContext(), GroupDetailsActivity.class)
                        .putExtra(GroupDetailsActivity.GROUP_ID, userId.getName()));
            }
            // Moving up by the banner's own height puts it fully above its normal position, so it
            // slides out of sight before being hidden.
            changeGroupNameView.animate().translationY(-changeGroupNameView.getHeight())
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // GONE is applied only when the slide ends, so the list below moves up
                            // after the animation instead of jumping during it.
                            changeGroupNameView.setVisibility(View.GONE);
                        }
                    }).start();
        }
    };
    @Nullable
    private AsyncTask<Void, Void, Void> buildUiTask;
    /**
     * Looked up in buildUi, so it is null until the first build; onNewEvent, setLoadMoreState and
     * the timeout in refreshTimeLine all use it without a null check.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    @Nullable
    private ClearChatEventsTask clearChatEventsTask;
    /**
     * The main root layout to build the timeline.
     */
    @Nullable
    View rootView;
    /**
     * Neither button is assigned in this class; updateCallButtons skips each one while it is null.
     */
    Button callButton;
    Button videoCallButton;
    /**
     * The change-group-name banner found in onCreateView; buildUi sets its visibility, and
     * clickListener and openGroupDetails hide it.
     */
    View changeGroupNameView;
    @Nullable
    private Boolean changeGroupNameVisible;
    @Nullable
    private static ChatMessage pendingForwardEvent;

    /**
     * Accepts only events that belong to the user displayed in this timeline.
     */
    @Override
    public final boolean test(@Nullable Object item) {
        // Any non-null item that is not a BaseEvent throws ClassCastException here.
        BaseEvent event = (BaseEvent) item;
        if (event != null) {
            UserId eventUserId = event.getUserId();
            UserId currentUserId = this.userId;
            if (currentUserId != null && eventUserId != null
                    && TextUtils.equals(currentUserId.getName(), eventUserId.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used when the framework recreates the fragment; userId and didIn then stay null until
     * onResume reads them from the hosting activity, and viewType comes back from the saved state
     * in onActivityCreated.
     */
    public TimeLineFragment() {
        super();
    }

    /**
     * Constructor.
     *
     * @param userId   UserId
     * @param callUUID the DID-in of the conversation
     * @param viewType the events shown in the timeline
     */
    @SuppressLint("ValidFragment")
    public TimeLineFragment(UserId userId, String callUUID, TimelineFilter viewType) {
        this.viewType = viewType;
        this.checkUserChanged(userId);
        ContactContext.loadContact(userId, null, callUUID);
        this.userId = userId;
        this.didIn = callUUID;
    }

    /**
     * Same as the three-argument constructor with no did-in.
     */
    @SuppressLint("ValidFragment")
    public TimeLineFragment(UserId userId, TimelineFilter viewType) {
        this(userId, null, viewType);
    }

    /**
     * Sets userChanged only when a user was already shown and the new one differs: null to A flags
     * nothing, A to B sets it, and B to B leaves it unchanged. The flag is never cleared here;
     * onResume clears it after rebuilding the UI.
     */
    private void checkUserChanged(final UserId userId) {
        if (this.userId != null && !this.userId.equals(userId)) {
            userChanged = true;
        }
    }

    @Override
    public void onNewEvent(EventNotifier eventNotfier, ArrayList<? extends BaseEvent> events) {
        LogManager.logger.debug("TimeLineFragment:onNewEvent UPDATE NOTIFICATION Event = " + events);
        if (this.timeLineAdapter != null) {
            runOnUiThreadSafely(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            // Passing null removes every pending callback and message on handler2, which includes
            // the spinner timeout from refreshTimeLine.
            handler2.removeCallbacksAndMessages(null);
            timeLineAdapter.refreshMessages();
        }
    }

    @Override
    public void onDestroy() {
        TypingManager.getInstance().removeListener(this);
        if (timeLineAdapter != null) {
            setListAdapter(null);
            timeLineAdapter.destroy();
        }
        viewType = null;
        timeLineAdapter = null;
        changeGroupNameVisible = null;
        if (buildUiTask != null) {
            buildUiTask.cancel(true);
        }
        buildUiTask = null;
        if (clearChatEventsTask != null) {
            clearChatEventsTask.cancel(true);
        }
        clearChatEventsTask = null;
        KandyApplication.getInstance().getSettingsManager().unregister(this);
        KandyApplication.getInstance().removeStateListener(this);
        CallManager callManager = KandyApplication.getInstance().getCallManager();
        if (callManager != null) {
            callManager.unregisterEventListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void isInCallChanged(boolean inCall, com.ixroto.kandy.api.services.calls.KandyCall call) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                updateCallButtons();
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        LogManager.logger.info("ChatFragment:onCreateView");
        rootView = inflater.inflate(R.layout.frag_chat, container, false);
        changeGroupNameView = rootView.findViewById(R.id.change_group_name);
        changeGroupNameView.findViewById(R.id.not_now).setOnClickListener(clickListener);
        changeGroupNameView.findViewById(R.id.ok).setOnClickListener(clickListener);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Returns before building the UI and registering listeners when the activity is already
        // finishing.
        super.onActivityCreated(savedInstanceState);
        LogManager.logger.info("ChatFragment::onActivityCreated userId = " + ContactContext.getUserId());
        setHasOptionsMenu(true);
        this.kandyActivity = (BaseKandyActivity) getActivity();
        if ((getActivity() != null) && (getActivity().isFinishing())) {
            LogManager.logger.info("ChatFragment::onActivityCreate closing since activity is closing");
            return;
        }
        // The view type is restored by enum name with valueOf, matching what onSaveInstanceState
        // writes; a name that is not a TimelineFilter constant would throw
        // IllegalArgumentException. The banner flag is only taken when the key was saved, so
        // changeGroupNameVisible otherwise stays null.
        if (savedInstanceState != null) {
            String viewTypeStr = savedInstanceState.getString("TIME_LINE_VIEW");
            if (savedInstanceState.containsKey("CHANGE_GROUP_NAME_VIEW_VISIBILITY")) {
                changeGroupNameVisible = savedInstanceState.getBoolean("CHANGE_GROUP_NAME_VIEW_VISIBILITY");
            }
            if (!TextUtils.isEmpty(viewTypeStr)) {
                viewType = TimelineFilter.valueOf(viewTypeStr);
            }
        }
        // Paired with setEnabled(true) in onPause, so CommHandler stays disabled exactly while
        // this timeline is showing; onResume disables it again.
        CommHandler.getInstance().setEnabled(false);
        buildUi();
        CallManager callManager = KandyApplication.getInstance().getCallManager();
        if (callManager != null) {
            callManager.registerEventListener(TimeLineFragment.this);
        }
        TypingManager.getInstance().addListener(this);
        KandyApplication.getInstance().getSettingsManager().register(this, TimeLineFragment.this);
        KandyApplication.getInstance().addStateListener(TimeLineFragment.this);
    }

    /**
     * True only when a user is displayed and it is a promotion user; with no user it returns
     * false.
     */
    public final boolean ensureList() {
        //noinspection RedundantIfStatement
        if (userId != null && userId.isPromotionUser()) {
            return true;
        }
        return false;
    }

    /**
     * Starts an audio or video call with the current contact.
     */
    public final void startCall(CallType callType) {
        if (ContactContext.getContact() != null) {
            if (callType == CallType.AUDIO) {
                GsmContact contact = ContactContext.getContact();
                boolean makeOnlyfringCallsForAllUsers =
                        FeatureConfig.getBoolean2("featureEnable_makeOnlyfringCallsForAllUsers");
                // && binds tighter than ||, so the in-app call is chosen when the contact has no
                // display name and has a mobile address, or whenever the all-users flag is on. For
                // example, no display name with a mobile address starts the in-app call, while a
                // contact named "Ann" with the flag off is dialled through callNumber with
                // EfringOut and the display form of the user name.
                if (contact.getDisplayName() == null && contact.hasMobileAddress() || makeOnlyfringCallsForAllUsers) {
                    ContactsActionsHelper.startCall(contact, kandyActivity, false);
                } else {
                    ContactsActionsHelper.callNumber(contact, TServiceId.EfringOut, getActivity(),
                            CallHelper.getDisplayNumber(contact.getUserId().getName()),
                            getFragmentManager());
                }
            } else {
                if (callType == CallType.VIDEO) {
                    GsmContact contact = ContactContext.getContact();
                    boolean makeOnlyfringCallsForAllUsers =
                            FeatureConfig.getBoolean2("featureEnable_makeOnlyfringCallsForAllUsers");
                    // userId must be non-null here; video starts only when the contact matches the
                    // displayed user's name or the all-users flag is on.
                    if (contact.matchesUser(userId.getName()) || makeOnlyfringCallsForAllUsers) {
                        ContactsActionsHelper.startCall(contact, (Activity) kandyActivity, false);
                    }
                }
            }
        }
    }

    /**
     * Builds the timeline UI and starts loading its adapter in the background.
     */
    private void buildUi() {
        LogManager.logger.info("ChatFragment:BuildUI " + viewType);
        CommHandler.getInstance().setUserId(ContactContext.getUserId());

        if (FeatureConfig.getBoolean2("featureEnable_groupChat")) {
            // A restored value wins; otherwise the banner shows only in the chats-only view when
            // the launch intent has "show_change_group_name" set. When hidden it is INVISIBLE,
            // which keeps its space, while with the group chat feature off it is GONE. For
            // example, CHATS_ONLY with the extra true and nothing saved shows it, and CALLS_ONLY
            // hides it.
            boolean visible = changeGroupNameVisible != null ? changeGroupNameVisible :
                    TimelineFilter.CHATS_ONLY.equals(viewType) &&
                            getActivity().getIntent().getExtras().getBoolean("show_change_group_name", false);
            changeGroupNameView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        } else {
            changeGroupNameView.setVisibility(View.GONE);
        }
        // Detaching the old adapter first stops it from receiving database updates while the
        // replacement is built.
        if (timeLineAdapter != null) {
            timeLineAdapter.getDatabase()
                    .removeListener(timeLineAdapter);
        }

        if (buildUiTask != null) {
            buildUiTask.cancel(true);
        }

        // The adapter is created and loaded off the UI thread and assigned to the field right
        // away, so other callbacks see the new adapter before onPostExecute attaches it to the
        // list. A cancelled task does not reach onPostExecute, and the isCancelled check skips the
        // build if the cancel came before it started.
        buildUiTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected final Void doInBackground(Void... args) {

                if (viewType == null) {
                    return null;
                }
                if (isCancelled()) {
                    return null;
                }

                timeLineAdapter = new TimelineAdapter(KandyApplication.getInstance().getAppContext(),
                        ContactContext.getContact(), viewType);
                // The adapter gets a reference to this fragment and is registered with its
                // database before its first load, so rows written during loading also reach it.
                timeLineAdapter.setFragment(TimeLineFragment.this);
                timeLineAdapter.getDatabase().addListener(
                        timeLineAdapter);
                timeLineAdapter.reloadFromStart(false, false);
                timeLineAdapter.setActivity(getActivity());
                return null;
            }

            @Override
            protected final void onPostExecute(Void parameter) {
                if (rootView == null) {
                    rootView = getView();
                }

                updateCallButtons();

                // listView is the field inherited from ExpandableListFragment and is assigned only
                // here, which is why refreshTimeLine and sendMessage check it for null.
                listView = (ExpandableListView) rootView
                        .findViewById(android.R.id.list);
                listView.setSelector(R.drawable.trans1);
                listView.setScrollingCacheEnabled(false);
                listView.setFadingEdgeLength(0);

                // With this feature the group click listener returns true, which consumes every
                // group click so rows never expand or collapse, and the child click listener is
                // cleared.
                if (FeatureConfig.getBoolean2("design_extended_group_call_presentation")) {
                    listView.setOnChildClickListener(null);
                    listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                        @Override
                        public boolean onGroupClick(ExpandableListView parent, View view,
                                                    int groupPosition,
                                                    long id) {
                            return true;
                        }
                    });
                }
                setListAdapter(timeLineAdapter);
                // Selects the last row, so the list opens at its bottom.
                listView.setSelection(listView.getCount() - 1);
                // Long presses then build their menu in this fragment's onCreateContextMenu.
                listView.setOnCreateContextMenuListener(TimeLineFragment.this);
                // For an empty timeline the keyboard is shown and the window resizes around it.
                if (timeLineAdapter.isEmpty()) {
                    getActivity().getWindow()
                            .setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            }
        };
        // The thread pool lets this build run alongside other AsyncTasks; execute() uses the
        // platform's default executor instead.
        if (AppConfig.useThreadPoolExecutor) {
            buildUiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            //noinspection deprecation
            buildUiTask.execute();
        }

        // Set up right away rather than when the task finishes, so a refresh can start while no
        // adapter exists yet; refreshTimeLine checks for that.
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color, R.color.accent_color,
                R.color.colorPrimaryDark);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                refreshTimeLine();
            }
        });
    }

    @Override
    public void onCreateContextMenu(@NonNull final ContextMenu menu, View v,
                                    @Nullable ContextMenu.ContextMenuInfo menuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info = null;
        int type = 0;

        BaseEvent item = null;
        LogManager.logger
                .debug("TEXT_TIMELINE: onCreateContextMenu:  "
                        + viewType);
        // A menu info of another type ends in the base menu; this cast expects the
        // ExpandableListView info with a packed position.
        try {
            info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            LogManager.logger
                    .error("ChatFragment:onCreateContextMenu, error cast menuInfo."
                            + e);
            super.onCreateContextMenu(menu, v, menuInfo);
            return;
        }

        type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int groupPos = ExpandableListView
                .getPackedPositionGroup(info.packedPosition);

        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            item = (BaseEvent) timeLineAdapter
                    .getGroup(groupPos);

            // Items that are not clickable get only the base class's menu.
            if (!item.isClickable()) {
                super.onCreateContextMenu(menu, v, menuInfo);
                return;
            }

            super.onCreateContextMenu(menu, v, menuInfo);

            if (menuInfo == null) {
                return;
            }
            // With the failed-message alert feature on, a failed or expired outgoing chat gets
            // only "Resend" and "Delete" and the method returns early. With the feature off, such
            // a message gets the full menu and "Resend" is added at the end (see below).
            if ((item.getEventType() == EventType.CHAT_OUT_GOING) && FeatureConfig.getBoolean2(
                    "feature_sow_alert_button_for_faled_message")) {
                int chatMsgStatus = ((ChatMessage) item)
                        .getStatusValue();
                if ((chatMsgStatus == ChatMessage.MessageStatus.FAILED.toInt())
                        || (chatMsgStatus == ChatMessage.MessageStatus.EXPIRED
                        .toInt())) {
                    /*
                     * Failed message --> show only "Resend" & "Delete"
                     */
                    menu.setHeaderTitle(R.string.text_timeline_context_failed_message_menu_title);
                    menu.add(0, 4, 0,
                            getString(R.string.text_timeline_context_menu_resend));
                    BaseEvent.isMergeable();
                    menu.add(0, 3, 0, getString(R.string.text_timeline_context_menu_delete));
                    return;
                }
            }
            // An incoming chat that carries a second user id gets "view contact" (id 7), which
            // opens that id's profile.
            if (item.getEventType() == EventType.CHAT_INCOMING && ((ChatMessage) item).getUserId2() != null) {
                menu.add(0, 7, 0, getString(R.string.chat_base_view_contact));
            }
            menu.setHeaderTitle(R.string.text_timeline_context_menu_title);
            if (item.isEditable()) {
                menu.add(0, 1, 0, getString(R.string.text_timeline_context_menu_open));
            }

            // Forwarding is offered only for items with an address book filter other than NONE
            // whose content either has data or is text, location, sticker or unknown; such items
            // are cast to ChatMessage, so only chat messages may have a filter other than NONE.
            if (item.getAddressBookFilter() != ContactListAdapter.DisplayMode.NONE) {
                ChatMessageItem content = ((ChatMessage) item).getContent();
                boolean isSupportedFormat =
                        content != null
                                && ((content.getData() != null)
                                || content.getMimeTypeGroup() == ChatMessageItem.MediaType.TEXT
                                || content.getMimeTypeGroup() == ChatMessageItem.MediaType.LOCATION
                                || content.getMimeTypeGroup() == ChatMessageItem.MediaType.STICKER
                                || content.getMimeTypeGroup() == ChatMessageItem.MediaType.UNKNOWN);
                if (isSupportedFormat) {
                    menu.add(0, 5, 0, getString(R.string.chat_base_forward_media_context_menu));
                }
            }


            // "Copy" (id 2) copies the item's label to the clipboard and is offered only when
            // canMerge is true.
            if (item.canMerge()) {
                menu.add(0, 2, 0, getString(R.string.text_timeline_context_menu_copy));
            }
            BaseEvent.isMergeable();
            // "Delete" is offered for every clickable group row.
            menu.add(0, 3, 0, getString(R.string.text_timeline_context_menu_delete));
            if ((item.getEventType() == EventType.CHAT_OUT_GOING) && !FeatureConfig.getBoolean2(
                    "feature_sow_alert_button_for_faled_message")) {
                int chatMsgStatus = ((ChatMessage) item)
                        .getStatusValue();
                if ((chatMsgStatus == ChatMessage.MessageStatus.FAILED.toInt())
                        || (chatMsgStatus == ChatMessage.MessageStatus.EXPIRED
                        .toInt())) {
                    menu.add(0, 4, 0,
                            getString(R.string.text_timeline_context_menu_resend));
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        LogManager.logger
                .debug("TEXT TIMELINE ITEM SELECTED.onContextItemSelected: "
                        + item.getItemId() + " " + viewType);

        if (!getUserVisibleHint()) {
            // This callback called for all the fragments in this activity; we
            // should do nothing with it.
            LogManager.logger
                    .info("ChatFragment:onContextItemSelected called for wrong fragment so returning");
            // Returning false leaves the selection for the other fragments of the activity.
            return false;
        }
        int type = 0;
        ExpandableListView.ExpandableListContextMenuInfo info = null;
        try {
            //noinspection ConstantConditions
            info = (ExpandableListView.ExpandableListContextMenuInfo) item
                    .getMenuInfo();
        } catch (ClassCastException e) {
            LogManager.logger
                    .error("ChatFragment:onContextItemSelected, wrong menuInfo for the context menu");
            return super.onContextItemSelected(item);
        }
        // Only group positions are handled; a child position falls through to return false.
        type = ExpandableListView.getPackedPositionType(info.packedPosition);
        final int groupPos = ExpandableListView
                .getPackedPositionGroup(info.packedPosition);
        ExpandableListView.getPackedPositionChild(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {

            final BaseEvent group = (BaseEvent) timeLineAdapter
                    .getGroup(groupPos);

            switch (item.getItemId()) {
                case 1:
                    group.startAction((BaseKandyActivity) getActivity());
                    break;
                case 2:
                    // From Honeycomb on the android.content clipboard is used, before it the older
                    // android.text one; both receive the label as plain text.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ((ClipboardManager) KandyApplication.getInstance().getAppContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE)).setText(group.getLabel());
                    } else {
                        ((android.text.ClipboardManager) KandyApplication.getInstance().getAppContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE)).setText(group.getLabel());
                    }
                    return true;
                case 3:
                    // For a synced standalone event the delete needs the network, so without one
                    // the no-network dialog is shown and no confirmation follows.
                    if (FeatureConfig.getBoolean2("featureEnable_sync_events")
                            && group.isStandalone()) {
                        if (DialogHelper.showNoNetworkDialogIfNeeded(getActivity())) {
                            return true;
                        }
                    }
                    final BaseAlertDialogFragment deleteDialog =
                            BaseAlertDialogFragment.createWithTitle(R.string.delete_message_title);
                    deleteDialog.setMessageResId(R.string.delete_message_text);
                    BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
                        @Override
                        public final void onPositive() {
                            // A synced standalone event is cast to ChatMessage and its uuid is
                            // passed to the history service together with the user record
                            // converted from its user id, while a progress dialog is shown. The
                            // callback's two-argument method logs the response code, dismisses the
                            // dialog and shows a failure toast; its no-argument method deletes the
                            // event locally and dismisses the dialog. Any other event is deleted
                            // locally at once.
                            if (FeatureConfig
                                    .getBoolean2("featureEnable_sync_events")
                                    && group.isStandalone()) {
                                final ProgressDialog dialog =
                                        DialogHelper.showProgressDialog(
                                                TimeLineFragment.this.getActivity(), null,
                                                getString(R.string.deleting_messages_dialog_text));

                                ArrayList<String> items = new ArrayList<>();
                                items.add(((ChatMessage) group).getUuid());

                                UserId eventUserId = group.getUserId();
                                com.ixroto.kandy.api.services.calls.UserAddress kwsRecord =
                                        UserIdConverter.toKandyRecord(eventUserId);
                                com.ixroto.kandy.api.KandySdk.getServices().getHistory().a(items, kwsRecord,
                                        new com.ixroto.kandy.api.services.d.v() {

                                            @Override
                                            public final void a(
                                                    final int responseCode,
                                                    final String err) {
                                                LogManager.logger
                                                        .debug("TimeLineFragment.onContextItemSelected(...).new KandyResponseListener() {...}:onRequestFailed:  responseCode = " +
                                                                responseCode + " err = " + err);
                                                runOnUiThreadSafely(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (dialog != null) {
                                                            dialog.dismiss();
                                                        }
                                                        Toast.makeText(
                                                                getActivity(),
                                                                getString(R.string.delete_messages_failed_text),
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                    }
                                                });
                                            }

                                            @Override
                                            public final void a() {
                                                LogManager.logger
                                                        .debug("TimeLineFragment.onContextItemSelected(...).new KandyResponseListener() {...}:onRequestSucceded:  ");
                                                // The local delete is posted through the application
                                                // object, so it still runs when the fragment's
                                                // activity is gone, whereas the dialog is dismissed
                                                // only while the activity is alive.
                                                KandyApplication.getInstance().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        inlineUpdateAfterDelete(group, groupPos);
                                                    }
                                                });
                                                runOnUiThreadSafely(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (dialog != null) {
                                                            dialog.dismiss();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                            } else {
                                inlineUpdateAfterDelete(group, groupPos);
                            }
                        }

                        /**
                         * Ignore
                         */
                        @Override
                        public final void onNeutral() {
                        }

                        /**
                         * Ignore
                         */
                        @Override
                        public final void onNegative() {
                        }
                    });
                    deleteDialog.show(getFragmentManager(), "dialog");
                    return true;
                case 4:
                    // Resends the stored content, or rebuilds one item from the message text and
                    // MIME type when there is none; the host must be a TimeLineActivity, and a
                    // null service id is passed to sendText.
                    ChatMessage reSend = (ChatMessage) group;
                    String msg = reSend.getData();
                    String mimeType = reSend.getContentMimeType();
                    ArrayList<ChatMessageItem> resendItems = new ArrayList<>();
                    ChatMessageItem content = reSend.getContent();
                    resendItems.add(content == null ? new ChatMessageItem(msg, mimeType) : content);
                    ((TimeLineActivity) this.getActivity()).sendText(resendItems, null);
                    return true;
                case 5: // Forward
                    // Opens the contact picker for forwarding with the item's address book filter;
                    // request code 106 is matched in onActivityResult, and the message is kept in
                    // pendingForwardEvent before the launch.
                    Intent selectContact = new Intent(KandyApplication.getInstance().getAppContext(), SelectContactActivity.class);
                    selectContact.putExtra("CONTACTS_VIEW", group.getAddressBookFilter().toString());
                    selectContact.putExtra("NewChatSelectContact", true);
                    selectContact.putExtra("selectContactType",
                            SelectContactActivity.SelectContactType.FORWORD_MESSAGE.toString());
                    selectContact.putExtra("selectContactFromRemoteAB", showRemoteOnly);
                    pendingForwardEvent = (ChatMessage) group;
                    startActivityForResult(selectContact, 106);
                    break;
                case 7: {
                    // Opens the profile of the message's second user id.
                    UserId userId2 = ((ChatMessage) group).getUserId2();
                    ContactsActionsHelper.openProfile(new GsmContact(userId2), (Context) getActivity());
                    break;
                }
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * No-op until buildUi has created an adapter.
     */
    public final void notifyAdapter() {
        if (timeLineAdapter != null) {
            timeLineAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
        if (requestCode == 106) {
            if (Activity.RESULT_OK == resultCode) {
                if (pendingForwardEvent == null && data.getParcelableArrayListExtra("SELECTED_MEDIA_KEY") == null) {
                    LogManager.logger.warn("TimeLineFragment:onActivityResult forward event is null");

                } else {
                    final String displayName = data.getStringExtra("DisplayNameKey");
                    try {
                        UserId buddyUserId = new UserId(data.getExtras().getString(
                                "buddyUserId"));
                        ContactContext.loadContact(buddyUserId, displayName);
                        // When the helper returns true the method returns right after logging,
                        // before the super call and with pendingForwardEvent still set.
                        if (BlockContactsHelper.isChatAllowed(ContactContext.getContact(), getActivity())) {
                            LogManager.logger
                                    .debug("TimeLineFragment:onActivityResult: showUnblockAlertBeforeSendMessage contact: "
                                            + ContactContext.getContact());
                            return;
                        } else {
                            ArrayList<ChatMessageItem> contentItemList = new ArrayList<>();
                            if (pendingForwardEvent != null) {
                                // A single pending message wins over the media list; its content
                                // is marked prepared before being handed to sendText, and the
                                // field is cleared so the same message is not forwarded twice.
                                pendingForwardEvent.getContent().setPrepared();
                                contentItemList.add(pendingForwardEvent.getContent());
                                pendingForwardEvent = null;
                            } else {
                                ArrayList<MediaDTO> mediaDTO = data.getParcelableArrayListExtra("SELECTED_MEDIA_KEY");
                                if (mediaDTO != null) {
                                    for (MediaDTO element : mediaDTO) {
                                        // This local shadows the static field, so looking up each
                                        // media item by the uuid in its albumName does not touch
                                        // pendingForwardEvent; items whose event or content is
                                        // missing are skipped.
                                        ChatMessage pendingForwardEvent = (ChatMessage)
                                                EventsTable.getEventByUuid(element.albumName);
                                        if (pendingForwardEvent != null && pendingForwardEvent.getContent() != null) {
                                            pendingForwardEvent.getContent().setPrepared();
                                            contentItemList.add(pendingForwardEvent.getContent());
                                        }
                                    }
                                }
                            }
                            // Any service other than EOFServiceId is sent as EfringOut; an
                            // EOFServiceId user keeps its own service.
                            final TServiceId serviceId = !TServiceId.EOFServiceId
                                    .equals(buddyUserId.getServiceId()) ? TServiceId.EfringOut
                                    : buddyUserId.getServiceId();
                            ((TimeLineActivity) this.getActivity()).sendText(contentItemList,
                                    serviceId);

                            // Open the timeline activity of the selected contact
                            LogManager.logger.debug("TimeLineFragment:onActivityResult userId=" + buddyUserId);
                            Intent intent = new Intent(getActivity(), TimeLineActivity.class);
                            intent.putExtra("buddyUserId", buddyUserId.toString());
                            intent.putExtra("INTENT_TIMELINE_VIEW",
                                    TimelineFilter.CHATS_ONLY.toInt());
                            intent.putExtra("DisplayNameKey", displayName);

                            // CommHandler is pointed at the picked contact before its timeline
                            // activity starts.
                            CommHandler.getInstance().setUserId(buddyUserId);

                            this.startActivity(intent);

                        }

                    } catch (CallException e) {
                        e.printStackTrace();
                        LogManager.logger
                                .warn("TimelineFragment:onActivityResult" +
                                        e.getStackTrace().toString());

                    }

                }

            } else {
                pendingForwardEvent = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the profile of the current session contact.
     */
    public final void showContactInfo() {
        ContactsActionsHelper.openProfile(ContactContext.getContact(), (Context) getActivity());
    }

    /**
     * Hides a visible banner at once, with no animation, unlike the banner's own buttons; userId
     * must be non-null.
     */
    public final void openGroupDetails() {
        Intent intent = new Intent(getActivity(), GroupDetailsActivity.class);
        intent.putExtra(GroupDetailsActivity.GROUP_ID, userId.getName());
        startActivity(intent);
        if (changeGroupNameView != null && changeGroupNameView.getVisibility() == View.VISIBLE) {
            changeGroupNameView.setVisibility(View.GONE);
        }
    }

    /**
     * Showing enables swipe refresh and styles the label half transparent but does not change its
     * visibility; hiding sets it GONE and disables swipe refresh. Needs swipeRefreshLayout from
     * buildUi.
     */
    public final void setLoadMoreState(TextView more, boolean show) {
        if (show) {
            swipeRefreshLayout.setEnabled(true);
            more.setBackgroundResource(R.drawable.storyline_loadmore_button_resource);
            more.setTextColor(KandyApplication
                    .getInstance()
                    .getAppContext()
                    .getResources()
                    .getColor(R.color.timeline_load_more));
            more.setAlpha(0.5f);
        } else {
            more.setVisibility(View.GONE);
            swipeRefreshLayout.setEnabled(false);
        }
    }

    /**
     * Stops the spinner after 10 seconds at the latest, then posts the load so it runs on a later
     * pass of the calling thread's looper. The first visible row is kept in place: with 20 groups,
     * first visible position 0 at top -12 and 15 older groups loaded, setSelectionFromTop(15, -12)
     * keeps the same row at the same offset. The returned count is read before the posted load
     * runs.
     */
    public final int refreshTimeLine() {
        handler2.postDelayed(new Runnable() {
            @Override
            public final void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 10000);
        // new Handler() binds to the calling thread's looper; the refresh listener calls this on
        // the UI thread.
        new Handler().post(new Runnable() {
            @Override
            public final void run() {
                if (timeLineAdapter != null && listView != null) {
                    int oldGroupCount = timeLineAdapter.getGroupCount();
                    int currentFirstVisibleGroupPosition = listView.getFirstVisiblePosition();
                    int topPosition = 0;
                    View v = listView.getChildAt(0);

                    if (v != null) {
                        topPosition = v.getTop();
                    }
                    timeLineAdapter.loadMore();
                    listView.setSelectionFromTop(currentFirstVisibleGroupPosition
                                    + (timeLineAdapter.getGroupCount() - oldGroupCount),
                            topPosition);
                }
            }
        });
        return timeLineAdapter != null ? timeLineAdapter.getGroupCount() : 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        KandyApplication.getInstance().getImManager();
        if (timeLineAdapter != null) {
            timeLineAdapter.releaseAudioPlayers();
            timeLineAdapter.getDatabase()
                    .removeListener(timeLineAdapter);
        }

        CommHandler.getInstance().setEnabled(true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        outState.putString("USER_ID", ContactContext.getUserId().toString());
        outState.putString("TIME_LINE_VIEW", viewType.toString());
        if (changeGroupNameView != null) {
            outState.putBoolean("CHANGE_GROUP_NAME_VIEW_VISIBILITY", changeGroupNameView.getVisibility() == View.VISIBLE);
        }
        LogManager.logger.info("ChatFragment::onSaveInstanceState saved instance userId" + ContactContext.getUserId());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogManager.logger.info("ChatFragment::onResume " + viewType);

        UserId fragmentId = ((ContactIdentity) getActivity()).getChatUserId();
        checkUserChanged(fragmentId);
        userId = fragmentId;
        didIn = ((ContactIdentity) getActivity()).getDidIn();
        ContactContext.loadContact(fragmentId, null, didIn);

        CommHandler.getInstance().setEnabled(false);
        LogManager.logger.debug("TimelineFragment:updateTextSize is called");
        float scale =
                Settings.System.getFloat(KandyApplication.getInstance().getContentResolver(),
                        Settings.System.FONT_SCALE, 1f);
        int fontsize = FeatureConfig.getInt("message_setting_font_size");
        SharedPreferences.Editor editor =
                KandyApplication.getInstance().getStartPreferences().edit();
        editor.putInt("text_size", Math.round(fontsize * scale));
        editor.commit();

        /* Refresh the messages if needed */
        if (timeLineAdapter != null) {
            // A changed user needs a whole new adapter from buildUi. Otherwise the existing
            // adapter is re-registered with the database, which onPause unregistered, and
            // refreshed to load rows stored meanwhile.
            if (userChanged) {
                userChanged = false;
                buildUi();
            } else {
                timeLineAdapter.getDatabase().addListener(
                        timeLineAdapter);
                timeLineAdapter.refreshMessages();
            }
        }
        // In the chats-only view a mark-as-read task starts here; the next call to
        // createClearChatEventsTask below cancels it and starts another with the same arguments.
        if (viewType == TimelineFilter.CHATS_ONLY) {
            /* Mark all chat events notifications as read */
            clearChatEventsTask = createClearChatEventsTask();
            // The contact's display name is passed as the second argument, which the task reads as
            // the did-in to match.
            clearChatEventsTask.execute(ContactContext.getUserId().getName(), ContactContext.getContact().getDisplayName());
        }
        if (timeLineAdapter != null) {
            timeLineAdapter.notifyDataSetChanged();
        }
        clearChatEventsTask = createClearChatEventsTask();
        clearChatEventsTask.execute(ContactContext.getUserId().getName(), ContactContext.getContact().getDisplayName());
    }

    /**
     * Called when the typing state of a conversation user changed.
     */
    @Override
    public final void onTypingStateChanged(final UserId buddy, @Nullable final UserId userId,
                                           final boolean isTyping) {
        UserId currentUserId = ((TimeLineActivity) getActivity()).getChatUserId();
        LogManager.logger.debug("TimeLineFragment:onUserTyping: userId: " + userId + " isTyping: " +
                isTyping + " currentUserId = " + currentUserId);

        if ((userId == null) || (currentUserId == null) ||
                (userId.getName() == null) || (currentUserId.getName() == null)) {
            LogManager.logger.error("TimeLineFragment:onUserTyping: wrong userId or currentUserId" +
                    "userId: " + userId +
                    " currentUserId: " + currentUserId);
            return;
        }
        if (!userId.equals(currentUserId)) {
            return;
        }
        if (userId.isRestricted() && (!userId.getName().equals(currentUserId.getName()))) {
            return;
        }

        if (FeatureConfig.getBoolean2("feature_enable_typing_indicator_in_timeline_footer")) {

            // The UI is updated only when the state changes or no adapter exists yet: if the
            // adapter already has the buddy typing and the event says typing, nothing is redrawn;
            // an event saying not typing posts the update.
            if (!((timeLineAdapter != null) && (timeLineAdapter.isBuddyTyping(buddy) == isTyping))) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (timeLineAdapter != null) {
                            timeLineAdapter.setBuddyTyping(buddy,
                                    isTyping);
                            timeLineAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                LogManager.logger
                        .verbose("TimeLineFragmentonUserTyping:  no change do not refresh");
            }
        } else {
            ((TimeLineActivity) this.getActivity()).setTypingTitle(buddy, isTyping);
        }
    }

    @NonNull
    private ClearChatEventsTask createClearChatEventsTask() {
        if (clearChatEventsTask != null) {
            clearChatEventsTask.cancel(true);
        }
        return new ClearChatEventsTask();
    }

    /**
     * Returns early when an update notice is shown or there is no session contact. In the
     * calls-only view it switches the pager to page 1 first. SMS handling is tried before the IM
     * manager, then the draft is cleared and the rating counters are advanced.
     */
    public final void sendMessage(TServiceId serviceId, ArrayList<ChatMessageItem> content) {
        if (UpdateManager.getInstance().showNotificationIfNeeded(getActivity())) {
            return;
        }

        if (ContactContext.getContact() == null) {
            return;
        }

        if (viewType == TimelineFilter.CALLS_ONLY) {
            ((ViewPager) getActivity().findViewById(R.id.timeline_view_pager)).setCurrentItem(1, true);
        }

        ValueCallback<Boolean> asyncFinished = new ValueCallback<Boolean>() {

            // Runs when sending finishes. It refreshes the adapter on the UI thread and posts a
            // reset of the transcript mode to NORMAL, ending the forced scroll set before sending.
            // On failure it shows the airplane-mode dialog 2008 or the no-network dialog and
            // schedules one more refresh after the configured retry delay.
            @Override
            public final void deliver(@NonNull final ValueHolder<Boolean> message) {
                LogManager
                        .logger
                        .debug("ChatMessage, ChatFragment:onAsyncFinished");
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public final void run() {
                            if (timeLineAdapter != null) {
                                timeLineAdapter.refreshMessages();
                            }
                            new Handler().post(new Runnable() {
                                @Override
                                public final void run() {
                                    if (listView != null) {
                                        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    LogManager
                            .logger
                            .debug("ChatMessage, ChatFragment:onAsyncFinished activity is null ! ");
                }
                LogManager
                        .logger
                        .debug("ChatMessage, ChatFragment:onAsyncFinished finished reloading");

                if (!message.value) { // Failed to send message.

                    if (activity != null) {
                        if (FringConnectionManager.isAirplaneModeOn(activity)
                                && !AndroidDeviceConnectivityMonitor.isNetworkAvailable(activity)) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public final void run() {
                                    activity.showDialog(2008);
                                }
                            });
                        } else {
                            if (!KandyApplication.getInstance().getConnectionManager()
                                    .hasNetworkConnection()) {
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public final void run() {
                                        ((BaseKandyActivity) activity)
                                                .showNoNetworkDialogIfNeeded();
                                    }
                                });
                            }
                        }
                    }
                    // Wait and check the status again
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {

                        @Override
                        public final void run() {
                            timer.cancel();
                            LogManager
                                    .logger
                                    .debug("ChatMessage, ChatFragment:sendIM:Timer expired - ");
                            KandyApplication.getInstance().runOnUiThread(new Runnable() {

                                @Override
                                public final synchronized void run() {
                                    if (KandyApplication.getInstance().getImManager() != null) {
                                        if (timeLineAdapter != null) {
                                            timeLineAdapter.refreshMessages();
                                        }
                                    } else {
                                        LogManager.logger
                                                .debug("TimeLineFragment:onTimerExpired()." +
                                                        "immanager is null !");

                                    }
                                }
                            });
                        }

                    }, (FeatureConfig.getInt("chatSendFailure_retryTimeoutSeconds") * 1000));
                }

            }

        };
        if (listView != null) {
            // Forces the list to scroll to each new row while the message is being sent; the
            // completion callback sets it back to NORMAL.
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }

        GsmContact contact = ContactContext.getContact();

        // Fix UserId in case that the user already loaded into session: the shared contact may
        // carry another of the conversation's ids (a group's notices load it with the management
        // service), and the message goes to the chat's
        if (userId != null && !userId.equals(contact.getUserId())) {
            //noinspection ConstantConditions
            contact.setUserId(userId);
        }


        // When the SMS helper does not handle the message, it goes through the IM manager with the
        // asyncFinished callback.
        if (!SmsSendHelper.sendOrPromptNative(getActivity(), content, contact)) {
            KandyApplication.getInstance().getImManager().sendMessage(serviceId, contact, content, asyncFinished);
        }

        ((ContactsPrefsTable) KandyApplication
                .getInstance()
                .getDataBase()
                .getTable("contacts_prefs")
        ).clearDraft(userId);

        MarketRateManager.onChatMessageSent();
        // The sent-message counter is kept only when the chat count for the rating prompt is
        // positive; a stored 4 becomes 5.
        if (FeatureConfig.getInt("rateMyApp_chatsCount") > 0) {
            SharedPreferences sharedPreferences =
                    KandyApplication.getInstance().getStartPreferences();
            long newTotal =
                    sharedPreferences.getLong("rate_total_chat_message_number", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            ++newTotal;
            editor.putLong("rate_total_chat_message_number", newTotal);
            LogManager
                    .logger
                    .debug("Rate, MarketRateManager:increaseChatMessagesTotal - value = " + newTotal);
            editor.commit();
        }
    }

    /**
     * No-op until buildUi has created an adapter.
     */
    public final void refreshAdapter() {
        if (timeLineAdapter != null) {
            timeLineAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onApplicationStateChanged(KandyApplication.ApplicationState newState) {
        if ((newState != KandyApplication.ApplicationState.SESSION_CREATED) &&
                FeatureConfig.getBoolean2("feature_enable_typing_indicator_in_timeline_footer")) {

            KandyApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if ((timeLineAdapter != null) &&
                            timeLineAdapter.hasTypingBuddies()) {
                        timeLineAdapter.clearTypingBuddies();
                        timeLineAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

    }

    @Override
    public void onEventDeleted(EventNotifier eventNotifier) {
        if (timeLineAdapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    timeLineAdapter.refreshMessages();
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.timeline_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        LogManager.logger.debug("TimeLineFragment:onPrepareOptionsMenu");

        if (userId != null) {
            // getString must return non-null for this flag. The call actions count as allowed when
            // either call feature flag allows them or the contact matches the user's name.
            boolean isMobileNumber = FeatureConfig.getBoolean2("featureEnable_fringoutCall") ||
                    FeatureConfig.getString("featureShow_FringOutCall_OperationUIVisabilityMode").equals("SHOW")
                    || ContactContext.getContact().matchesUser(userId.getName());

            boolean isHuntGroupCallbackFeatureEnable = FeatureConfig.getBoolean2("feature_enable_hunt_group_callback");
            boolean isHuntNumber = userId.isHuntNumber();
            boolean isPrivateNumber = userId.isPrivateNumber();
            // Calls need the calls feature, a user that is neither text-only nor restricted nor
            // private, and, for hunt numbers, the hunt group callback feature. For example, a hunt
            // number with that feature off removes the call and info actions.
            boolean enableCall = ((isMobileNumber) && FeatureConfig.getBoolean2("featureEnable_calls") &&
                    (userId != null) && (!userId.isTextUser()) && (!userId.isRestricted())) &&
                    (!isHuntNumber || isHuntGroupCallbackFeatureEnable) && !isPrivateNumber;


            if (!enableCall) {
                // hide the call actions according to the feature configuration
                menu.removeItem(R.id.action_call);
                menu.removeItem(R.id.action_info);
            }
            boolean isVideoTimelineFeatureEnable = FeatureConfig.getBoolean2("feature_enable_video_calls_in_timeline_menu");
            boolean isMobile = ContactContext.getContact().hasMobileAddress();
            boolean isTextUser = userId.isTextUser();
            boolean isRestricted = userId.isRestricted();
            boolean isLandlineNumber = ContactContext.getContact().getDisplayName() != null;
            boolean isHuntVideoNumber = userId.isHuntNumber();
            boolean isPrivateVideoNumber = userId.isPrivateNumber();

            // Video needs the timeline video feature and a contact with a mobile address and no
            // display name, and a user that is not text-only, restricted, a hunt number or
            // private.
            boolean enabledVideoButton = (isVideoTimelineFeatureEnable &&
                    (isMobile) &&
                    (userId != null) && (!isTextUser) && (!isRestricted)
                    && (!isLandlineNumber)) && !isHuntVideoNumber && !isPrivateVideoNumber;

            if (!enabledVideoButton) {
                menu.removeItem(R.id.action_video_call);
            }
            // Group info stays only for restricted users.
            if (!userId.isRestricted()) {
                menu.removeItem(R.id.action_group_info);
            }
        } else {
            menu.removeItem(R.id.action_video_call);
            menu.removeItem(R.id.action_call);
            menu.removeItem(R.id.action_info);
            menu.removeItem(R.id.action_group_info);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        LogManager.logger.debug("TimeLineFragment:onOptionsItemSelected text");
        switch (item.getItemId()) {
            case R.id.action_call:
                startCall(CallType.AUDIO);
                return true;
            case R.id.action_info:
                showContactInfo();
                return true;
            case R.id.action_group_info:
                openGroupDetails();
                return true;
            case R.id.action_video_call:
                startCall(CallType.VIDEO);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public final boolean isUpdating() {
        return updating;
    }

    public final void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /**
     * Drops the runnable, with a log line, when the fragment is detached or its activity is
     * finishing, so late callbacks do not touch a dead UI.
     */
    private void runOnUiThreadSafely(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            getActivity().runOnUiThread(runnable);
        } else {
            LogManager
                    .logger
                    .debug("TimeLineFragment:runOnUiThread:  getActivity() == null OR finishing");
        }
    }

    /**
     * Enables or disables the call buttons depending on the current call state.
     */
    private void updateCallButtons() {
        boolean enableUserInitiatedCalling = true;
        try {
            KandyApplication.getInstance().getConnectionManager();
            if (!FringConnectionManager.isConnected()
                    || KandyApplication.getInstance().getCallManager().isInCall()) {
                if (KandyApplication.getInstance().getCallManager().isInCall()) {
                    enableUserInitiatedCalling = false;
                }
            }
        } catch (NullPointerException npe) {
            LogManager.logger
                    .info("ChatFragment:updateCallButtons failed to check if to enableCalls " +
                            npe);
        }
        if (callButton != null) {
            callButton.setEnabled(enableUserInitiatedCalling);
        }
        if (videoCallButton != null) {
            videoCallButton.setEnabled(enableUserInitiatedCalling);
        }
    }

    /**
     * Deletes the event and, if that succeeds, removes a date header that would be left alone:
     * when the row before is TIME_LINE_DATE and the row after is TIME_LINE_DATE or TIME_LINE_TAIL,
     * the header before is removed. For rows [date, message, date] deleting the message at 1
     * removes the header at 0. The settings manager is then told that events were deleted.
     */
    private void inlineUpdateAfterDelete(final BaseEvent group, final int groupPos) {
        boolean success = true;
        try {
            group.delete3();
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }

        if (success) {
            // check if event is the only one at this date
            Object beforeCurrentItem = timeLineAdapter.getGroup(groupPos - 1);
            Object afterCurrentItem = timeLineAdapter.getGroup(groupPos + 1);

            if (afterCurrentItem != null && beforeCurrentItem != null) {
                EventType eventTypeBefore =
                        ((BaseEvent) beforeCurrentItem).getEventType();
                EventType eventTypeAfter =
                        ((BaseEvent) afterCurrentItem).getEventType();

                if ((eventTypeBefore == EventType.TIME_LINE_DATE)
                        && ((eventTypeAfter == EventType.TIME_LINE_DATE) || (eventTypeAfter == EventType.TIME_LINE_TAIL))) {
                    timeLineAdapter
                            .removeItem(timeLineAdapter
                                    .getGroup(groupPos - 1));
                }
            }

            KandyApplication.getInstance().getSettingsManager().notifyEventsDeleted();
        }
    }

    /**
     * Marks the events of the displayed conversation as read and removes their notifications.
     */
    private final class ClearChatEventsTask extends AsyncTask<String, Void, Void> {

        @Nullable
        @Override
        protected final Void doInBackground(String... params) {
            final String userStringId = params[0];
            final String didIn = params[1];
            LogManager.logger
                    .info("ChatFragment::ClearChatEventsTask userStringId: "
                            + userStringId);

            // Update DB and set notification to read
            EventsTable eventTable =
                    ((EventsTable) KandyApplication.getInstance().getDataBase()
                            .getTable(EventsTable.eventsTable));
            Vector<EventType> eventTypes = null;
            if (eventTable != null) {
                // Stops early when the view type is gone, as after onDestroy, or when the task was
                // cancelled.
                if (viewType == null) {
                    return null;
                }
                if (isCancelled()) {
                    return null;
                }

                switch (viewType) {
                    // ALL combines the call log types with incoming and outgoing chats and both
                    // invite types; CALLS_ONLY uses only the call log types; CHATS_ONLY only the
                    // chat and invite types.
                    case ALL:
                        eventTypes = new Vector<>();
                        for (EventType type : EventLogAdapter.CALL_LOG_TYPES) {
                            eventTypes.add(type);
                        }
                        eventTypes.add(EventType.CHAT_INCOMING);
                        eventTypes.add(EventType.CHAT_OUT_GOING);
                        eventTypes.add(EventType.INVITE);
                        eventTypes.add(EventType.INVITE_BY_CALL);
                        break;
                    case CALLS_ONLY:
                        eventTypes = new Vector<>();
                        for (EventType type : EventLogAdapter.CALL_LOG_TYPES) {
                            eventTypes.add(type);
                        }
                        break;
                    case CHATS_ONLY:
                        eventTypes = new Vector<>();
                        eventTypes.add(EventType.CHAT_INCOMING);
                        eventTypes.add(EventType.CHAT_OUT_GOING);
                        eventTypes.add(EventType.INVITE);
                        eventTypes.add(EventType.INVITE_BY_CALL);
                        break;
                    default:
                        break;
                }
                eventTable.markEventAsRead(eventTypes, userStringId, didIn);
            }

            /* Update Notification Manager */
            EventNotifier eventNotifier =
                    KandyApplication.getInstance()
                            .getSettingsManager();
            if (eventNotifier != null) {
                final Vector<EventType> finalEventTypes = eventTypes;
                eventNotifier
                        .removeMatchingEvents(new EventNotifier.EventFilter() {

                            @Override
                            public final boolean matches(@NonNull BaseEvent event) {
                                // An event matches when its type is in the set and its user name
                                // equals the given name; when the event carries a did-in it must
                                // also equal the given did-in, while events without one match on
                                // type and name alone.
                                if ((event.getDidIn()) == null) {
                                    return ((finalEventTypes.contains(event
                                            .getEventType())) && (event.getUserId()
                                            .getName().equals(userStringId)));
                                } else {
                                    return ((finalEventTypes.contains(event
                                            .getEventType())) && (event.getUserId()
                                            .getName().equals(userStringId)))
                                            && ((event.getDidIn()).equals(didIn));
                                }
                            }
                        });

            }
            return null;
        }
    }
}
