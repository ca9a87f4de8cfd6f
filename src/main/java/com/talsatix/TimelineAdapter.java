/*
 * Backs an expandable list of one conversation's rows, kept in timelineItems, where call rows can
 * expand into one child per attachment. reloadMessages queries the events table on a shared
 * single-thread executor or inline, adds date headers and hands the batch to updateMessages, which
 * puts it before the current rows. getGroupView picks a layout by event type and keeps a view
 * holder in each view's tag. Pictures not in memory load on a thread pool and are applied when the
 * view's tag still names their message. Chat manager callbacks and transfer observers change rows
 * and redraw through notifyAdapterChanged, which needs setActivity first.
 */
package com.talsatix;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.ArrowKeyMovementMethod;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talsatix.call.CallDirection;
import com.talsatix.camera.CallType;
import com.talsatix.chat.ChatEventListener;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.chat.MediaTransferState;
import com.talsatix.chat.VcfMessageItem;
import com.talsatix.chat.feed.StorylineItem;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.db.DatabaseHelper;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.dto.ContactDTO;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.CallEvent;
import com.talsatix.event.ChatAudioEvent;
import com.talsatix.event.ChatFileMessage;
import com.talsatix.event.ChatImageMessage;
import com.talsatix.event.ChatInviteByCallEvent;
import com.talsatix.event.ChatInviteEvent;
import com.talsatix.event.ChatLocationEvent;
import com.talsatix.event.ChatMessage;
import com.talsatix.event.ChatVcfEvent;
import com.talsatix.event.ChatVideoEvent;
import com.talsatix.event.EventType;
import com.talsatix.event.GroupChatEvent;
import com.talsatix.event.TimelineEvent;
import com.talsatix.fring2Libs.ExtensionsLoader;
import com.talsatix.fring2Libs.IContactsLoader;
import com.talsatix.helpers.ContactLookupHelper;
import com.talsatix.helpers.DateFormats;
import com.talsatix.helpers.UiHelper;
import com.talsatix.images.ImageViewUtils;
import com.talsatix.log.LogManager;
import com.talsatix.ui.AvatarView;
import com.talsatix.ui.RoundedImageView;
import com.talsatix.ui.addressbook.BitmapLruCache;
import com.talsatix.ui.addressbook.ImageDownloader;
import com.talsatix.ui.chat.TimeLineFragment;
import com.talsatix.ui.eventlog.EventLogAdapter;
import com.talsatix.ui.eventlog.MessageLogAdapter;
import com.talsatix.ui.widget.ProgressWheel;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.chat.audio.VuMeterView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Expandable list adapter for a conversation timeline: chats, calls and other events,
 * where group calls expand into their participants.
 */
public final  class TimelineAdapter extends BaseExpandableListAdapter implements ChatEventListener {

    /**
     * Page size, read from config once when the class loads. loadMore adds it to
     * maxLocalMessagesToShow on each call, so after two calls the query limit is three times this
     * value.
     */
    final static int initialRecordLimit = FeatureConfig.getInt("number_of_recordes_in_get_conversation");
    /**
     * Event types passed to every conversation query. Only initEventFilters builds it from
     * filterMode, so changing filterMode alone does not change which types are read.
     */
    Vector<EventType> visibleEventTypes;
    /**
     * Hue as a fraction in [0, 1), seeded randomly per adapter so sender colors vary between
     * openings; setSenderNameColorFor advances it once for each sender that gets a new color.
     */
    private float nameHue;
    Context context;

    /**
     * Frame counters for the typing animation: typingStep cycles 0 to 3 for the text fallback and
     * typingFrame cycles 0 to 2 for the dot images. Both are reset when a tail bind starts a new
     * timer, and both are advanced only inside runnables posted to the main thread.
     */
    int typingStep;
    int typingFrame;
    /**
     * Typing state by user name, in insertion order, pairing the resolved contact with whether
     * that user is typing. Entries are removed only by clearTypingBuddies, so a user marked as not
     * typing still counts for hasTypingBuddies. The tail row reads this map each time it is bound.
     */
    @NonNull
    private LinkedHashMap<String, Pair<GsmContact, Boolean>> typingBuddies;
    /**
     * At most one timer drives the typing animation: each tail bind cancels the previous one
     * before it may start another, and destroy cancels the last.
     */
    @Nullable
    Timer typingTimer;
    /**
     * Tail view from the latest tail bind; a new one is inflated every time that row is bound.
     */
    View footerView;
    /**
     * Image of the conversation partner, shown on incoming rows whose event is not a valid-user
     * event. Stays null for restricted users or when no image is found.
     */
    @Nullable
    private Bitmap defaultAvatar;
    /**
     * Own-avatar check queued on the UI handler. It is non-null only while one is queued, which
     * keeps later binds from queuing a second; destroy removes it.
     */
    @Nullable
    private Runnable avatarRefreshTask;
    /**
     * Collapsed and expanded arrow images for group call rows, decoded once in the constructor and
     * chosen on each bind from isExpanded.
     */
    private Bitmap arrowBitmap;
    private Bitmap arrowOpenBitmap;
    /**
     * Text colors for the group call block, read from the activity's resources when an event
     * holder is built while the field is not positive.
     */
    private int outgoingTextColor;
    private int incomingTextColor;
    /**
     * Direction of the last CallEvent bound in the default branch of getGroupView, 0 until one is.
     * Only a newly built event holder reads it to pick the incoming or outgoing side; a recycled
     * holder keeps the side it was built with.
     */
    @Nullable
    private int callMode;

    /**
     * Handler on the context's main looper. Background loads and the reload executor post their
     * results here, so views and rows change on the UI thread.
     */
    @NonNull
    final Handler mainHandler;

    Typeface typeface;
    /**
     * Sender colors keyed by the hash code of the sender's user id. SparseIntArray returns 0 for a
     * missing key, and 0 is read as no color yet; two ids with the same hash code share one color.
     */
    @NonNull
    private SparseIntArray nameColors = new SparseIntArray();

    /**
     * Cached thread pool for thumbnail loads, thumbnail writes, contact avatar loads and the
     * own-profile load; the tasks hand their view changes back through mainHandler.
     */
    @NonNull
    final ExecutorService executor = Executors.newCachedThreadPool();
    /** Runs the reloads one at a time, so their rows reach the list in the order they were asked for. */
    static final ExecutorService reloads = Executors.newSingleThreadExecutor();
    /**
     * Timestamp in milliseconds of the row that paging starts from, or -1 for a query from the
     * start. loadMore sets it and reloadFromStart resets it; the query reads it when it runs, not
     * when it is requested.
     */
    long lastDateDisplayed = -1;

    /**
     * The only observer this adapter keeps. registerDataSetObserver unregisters the previous one
     * first, so only the latest list receives change notifications.
     */
    @Nullable
    private DataSetObserver dataSetObserver = null;
    /**
     * Row limit for the conversation query. It grows by initialRecordLimit on each loadMore and
     * reloads from the start keep it, so a refresh after paging still reads the larger number of
     * rows.
     */
    int maxLocalMessagesToShow = initialRecordLimit;
    /**
     * Rows in display order: the head at index 0 when the header flag is on, then events and date
     * headers, then the tail last. Structural changes lock on the list itself; binding reads it on
     * the UI thread.
     */
    @NonNull
    ArrayList<BaseEvent> timelineItems = new ArrayList<>();
   /**
    * Set from the application's shared config in the constructor; the own profile bitmap read
    * during avatar binding comes from that same shared config.
    */
   @Nullable
    public ImageDownloader addressBook;

    /**
     * Events table of this conversation. Null when the application had no database at
     * construction; reloads then yield empty batches, and storeThumbnail looks the table up again
     * before writing.
     */
    @Nullable
    EventsTable database = null;
    /**
     * The conversation partner. The query, the filters and the avatars read it; the chat binders
     * fill it from the bound message's buddy when it is null.
     */
    @Nullable
    Buddy session = null;

    /**
     * Which kinds of events the list shows. initEventFilters turns it into visibleEventTypes;
     * updateMessages writes back the mode captured when its reload was requested.
     */
    private TimelineFilter filterMode = TimelineFilter.ALL;
    /**
     * Time-of-day formatter used for the time text of every row.
     */
    DateFormat dateFormat;
    /**
     * Views from the latest bindSenderName call for an incoming message while session.isBlocked()
     * is true.
     */
    @Nullable
    private View senderNameView = null;
    @Nullable
    private View senderNameSeparator = null;

    /**
     * Host fragment, set through setFragment. The header row calls it without a null check, so it
     * must be set before the header binds; the click handlers check it at click time.
     */
    @Nullable
    TimeLineFragment timelineFragment = null;
    /**
     * Host activity, set through setActivity. notifyAdapterChanged does nothing while it is null,
     * and several binders call it without a check.
     */
    @Nullable
    BaseKandyActivity activity = null;


    /**
     * session must not be null: its user id is read for hunt-number filtering and for avatar
     * loading during construction.
     */
    public TimelineAdapter(Context context, Buddy session, TimelineFilter filterMode) {
        typingBuddies = new LinkedHashMap<>();
        KandyApplication.getInstance();
        this.addressBook = KandyApplication.getSharedConfig();
        this.context = context;
        // The handler needs the context's main looper, so context is assigned first.
        mainHandler = new Handler(this.context.getMainLooper());
        // A random start hue makes the first sender color differ between adapters.
        nameHue = new Random().nextFloat();
        dateFormat = DateFormats.createTimeFormat();
        arrowBitmap = BitmapFactory.decodeResource(KandyApplication.getInstance().getAppContext().getResources(),
                R.drawable.storyline_arrow);
        arrowOpenBitmap = BitmapFactory.decodeResource(KandyApplication.getInstance().getAppContext().getResources(),
                R.drawable.storyline_arrow_open);

        this.session = session;
        // session and filterMode are set before initEventFilters, which reads both.
        this.filterMode = filterMode;
        this.initEventFilters();

        // A missing database helper only logs; reloads then return empty batches.
        DatabaseHelper helper = KandyApplication.getInstance().getDataBase();
        if (helper != null) {
            database = (EventsTable) helper.getTable(EventsTable.eventsTable);
        } else {
            LogManager.logger.warn("IMArrayAdapter:IMArrayAdapter Application.instance().getDataBase() is null ");
        }

        // The partner's image is loaded synchronously on the constructing thread. A null result
        // leads to loadDefaultAvatar, which runs the same lookup again; initEventFilters above has
        // already run it once.
        if (!this.session.getUserId().isRestricted()) {
            UserId uid = this.session.getUserId();
            this.session.getName();
            defaultAvatar = loadContactImage(uid);
            if (defaultAvatar == null) {
                loadDefaultAvatar();
            }
        }
    }

    /**
     * Forgets every typing entry; the tail row shows no typing state from its next bind.
     */
    public final void clearTypingBuddies() {
        typingBuddies.clear();
    }

    /**
     * Looks the user up by name. An absent entry or a null pair counts as not typing.
     */
    public final boolean isBuddyTyping(@NonNull UserId uid) {
        if (typingBuddies.containsKey(uid.getName())) {
            Pair<GsmContact, Boolean> pair = typingBuddies.get(uid.getName());
            if (pair != null) {
                return pair.second;
            }
        }

        return false;
    }

    /**
     * True when any user has an entry, whether or not its flag says typing.
     */
    public final boolean hasTypingBuddies() {
        return (typingBuddies != null && typingBuddies.size() > 0);
    }

    /**
     * Records whether a user is typing without redrawing; the tail row reads the map only when it
     * is next bound. A null uid only logs.
     */
    public final void setBuddyTyping(@Nullable UserId uid, boolean isTyping) {
        if (uid == null) {
            LogManager.logger.warn("TimeLineAdapter:setBuddyIsTyping sender is null - do nothing");
            return;
        }
        String sender = uid.getName();
        Pair<GsmContact, Boolean> pair;
        if (typingBuddies.containsKey(sender)) {
            Pair<GsmContact, Boolean> existingPair = typingBuddies.get(sender);
            // An existing entry keeps its resolved contact, so only the first call for a user
            // resolves one.
            pair = new Pair<>(existingPair.first, isTyping);
        } else {
            // A new user name resolves its contact once; put below adds it at the end of the
            // insertion order, which the tail row uses to choose whose avatar to show.
            GsmContact contact = ContactFactory.resolveContact(uid, null);
            pair = new Pair<>(contact, isTyping);
        }

        typingBuddies.put(sender, pair);
    }

    @Nullable
    public final EventsTable getDatabase() {
        return database;
    }

    /**
     * Builds visibleEventTypes from filterMode: CHATS_ONLY adds the message display types,
     * CALLS_ONLY the call log types, ALL both. It ends by reloading the default avatar, so the
     * partner's image is read again each time it runs.
     */
    private void initEventFilters() {
        visibleEventTypes = new Vector<>();
        if (this.filterMode == TimelineFilter.CHATS_ONLY || this.filterMode == TimelineFilter.ALL) {
            for (EventType item : MessageLogAdapter.DISPLAY_TYPES) {
                this.visibleEventTypes.add(item);
            }
        }

        if (this.filterMode == TimelineFilter.ALL || this.filterMode == TimelineFilter.CALLS_ONLY) {
            EventType[] callTypes = EventLogAdapter.CALL_LOG_TYPES;
            int count = callTypes.length;

            for (int index = 0; index < count; ++index) {
                EventType item = callTypes[index];
                this.visibleEventTypes.add(item);
            }

            // Hunt group call types stay only when the partner's id is a hunt number; this check
            // applies only when call types were added above.
            if (!this.session.getUserId().isHuntNumber()) {
                this.visibleEventTypes.remove(EventType.MISSED_HUNT_GROUP_CALL);
                this.visibleEventTypes.remove(EventType.INCOMING_HUNT_GROUP_CALL);
                this.visibleEventTypes.remove(EventType.UNANSWERED_HUNT_GROUP_CALL);
            }
        }

        this.loadDefaultAvatar();
    }

    /**
     * The cast means the activity must be a BaseKandyActivity; any other Activity throws
     * ClassCastException here, while null is accepted.
     */
    public final void setActivity(Activity activity) {
        this.activity = (BaseKandyActivity) activity;
    }

    public final void setFragment(TimeLineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    /**
     * Resetting the cursor to -1 makes the next query start over instead of paging. notify decides
     * whether list observers are told; async decides whether the query runs on the reload executor.
     */
    public final void reloadFromStart(boolean notify, boolean async) {
        this.lastDateDisplayed = -1;
        reloadMessages(true, notify, async);
    }

    /**
     * Starts from the beginning, runs the query on the reload executor and notifies observers when
     * the rows are in.
     */
    public final void refreshMessages() {
        this.reloadFromStart(true, true);
    }

    /**
     * The filter mode is captured now, but lastDateDisplayed and maxLocalMessagesToShow are read
     * inside the runnable, so a queued reload uses their values at the time it runs.
     */
    private void reloadMessages(final boolean isReloadFromStart, final boolean notify, final boolean async) {
        final TimelineFilter mode = this.filterMode;
        LogManager.logger.debug("TimeLineAdapter.reloadMessages()  mMaxLocalMessagesToShow=" + this.maxLocalMessagesToShow + " mLastDateDisplayed=" + lastDateDisplayed + " isReloadFromStart=" + isReloadFromStart);
        Runnable reloader = new Runnable() {
            @Override
            public void run() {
                ArrayList<BaseEvent> events;
                // With no table the batch is empty but still goes through updateMessages, so a
                // reload from the start leaves only the head and tail.
                if (database != null) {
                    events = database.getConversation(session.getUserId(), visibleEventTypes, lastDateDisplayed,
                            maxLocalMessagesToShow);
                } else {
                    events = new ArrayList<>();
                }
                // Read reports and invite status queries go out before the merge, on the same
                // thread as the query; invite checks only with the multi-party invite feature.
                markMessagesAsRead(events);
                // Date headers are added before the merge, so it receives the final list.
                events = TimelineEvent.addDateHeaders(events, true);
                if (FeatureConfig.getBoolean2("feature_enable_multi_party_invite_by_call")) {
                    refreshInviteStates(TimelineAdapter.this, events);
                }
                if (async) {
                    // The list reads the rows on the UI thread, so they change there, together
                    // with its notification.
                    final ArrayList<BaseEvent> loaded = events;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateMessages(mode, loaded, isReloadFromStart, notify);
                        }
                    });
                } else {
                    updateMessages(mode, events, isReloadFromStart, notify);
                }
            }
        };
        // Queued tasks run one after another on the static executor that every adapter shares. In
        // the synchronous case the query, the read reports and the update all run on the calling
        // thread.
        if (async) {
            reloads.execute(reloader);
        } else {
            reloader.run();
        }
    }

    /**
     * Merges a batch into the rows under the adapter's lock and the list's lock. Example from the
     * start with the header flag on: the list is cleared, a tail is added, the batch date, chat,
     * call goes in front and a head goes first, giving head, date, chat, call, tail.
     */
    private synchronized void updateMessages(TimelineFilter mode, @NonNull ArrayList<BaseEvent> events,
                                             boolean isReloadFromStart, boolean broadcastUpdate
    ) {
        this.filterMode = mode;
        synchronized (timelineItems) {

            if (isReloadFromStart) {
                timelineItems.clear();
            }

            // An existing head is taken off so the older rows can go in front of it, and the head
            // is put back at index 0 below. Only a list that does not start with a head and does
            // not end with a tail gets a tail, which is how a fresh list, cleared above, gets its
            // single tail.
            if (timelineItems.size() > 0 && timelineItems.get(0).getEventType() == EventType.TIME_LINE_HEAD) {
                timelineItems.remove(0);

            } else if (timelineItems.isEmpty()
                    || timelineItems.get(timelineItems.size() - 1).getEventType() != EventType.TIME_LINE_TAIL) {
                StorylineItem mTimelineTail = new StorylineItem(EventType.TIME_LINE_TAIL);
                timelineItems.add(mTimelineTail);
            }
        }

        // When the batch's last row falls on the same local day as the current first row and that
        // first row is a date header, that header is removed before the batch goes in. Day strings
        // come from the locale's date format, so the comparison is by calendar day in local time.
        if (timelineItems.size() > 0 && events.size() > 0) {
            DateFormat dayFormat = android.text.format.DateFormat.getDateFormat(KandyApplication.getInstance().getAppContext());
            if (dayFormat.format(timelineItems.get(0).getTimestamp()).equals(dayFormat.format(events.get(events.size() - 1).getTimestamp()))
                    && timelineItems.get(0).getEventType() == EventType.TIME_LINE_DATE) {
                timelineItems.remove(0);
            }
        }

        // The batch goes in front of the current rows, and the head is added last at index 0,
        // which is why it was taken off above.
        timelineItems.addAll(0, events);
        if (FeatureConfig.getBoolean2("timeline_show_header")) {
            StorylineItem mHeader = new StorylineItem(EventType.TIME_LINE_HEAD);
            timelineItems.add(0, mHeader);
        }

        // Notifying is left to the caller's flag, so a merge can happen without an immediate
        // redraw.
        if (broadcastUpdate) {
            this.notifyAdapterChanged();
        }
    }

    /**
     * With the extended group call design no group has children and this returns null. Otherwise
     * the child is the attachment at childPosition of a valid-user row, and null for any other row
     * or when the row has no attachments.
     */
    @Nullable
    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        TimelineEvent ge = (TimelineEvent) timelineItems.get(groupPosition);
        if (FeatureConfig.getBoolean2("design_extended_group_call_presentation")) {
            return null;
        } else {
            return ge.isValidUser() && ge.getAttachments() != null ? ge.getAttachments().get(childPosition) : null;
        }
    }

    /**
     * Builds one participant line under an expanded group call row. Each piece is set on every
     * call because a recycled line may carry the state of another position.
     */
    @Nullable
    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, @Nullable View convertView, ViewGroup parent) {
        TimelineEvent ge = (TimelineEvent) timelineItems.get(groupPosition);
        LayoutInflater inflater = (LayoutInflater) KandyApplication.getInstance().getAppContext().getSystemService("layout_inflater");
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.timeline_group_call_child_list_item, null);
        }
        // A click listener with an empty body still makes the arrow clickable, so a tap on it is
        // taken by the arrow and does nothing.
        convertView.findViewById(R.id.arrowImage).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                    }
                }
        );
        TextView callTypeText = (TextView) convertView.findViewById(R.id.txtCallType);
        callTypeText.setText(R.string.fring_call);

        RelativeLayout root = (RelativeLayout) convertView.findViewById(R.id.root);
        // Needs activity set. A tap on the line opens the context menu registered for it.
        this.activity.registerForContextMenu(root);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                activity.openContextMenu(v);
            }
        });

        ImageView lowerSeparator = (ImageView) convertView.findViewById(R.id.lowerSeperator);
        RelativeLayout footer = (RelativeLayout) convertView.findViewById(R.id.footer);
        // Only the last child shows the footer and hides the lower separator.
        if (isLastChild) {
            lowerSeparator.setVisibility(View.GONE);
            footer.setVisibility(View.VISIBLE);
        } else {
            lowerSeparator.setVisibility(View.VISIBLE);
            footer.setVisibility(View.GONE);
        }

        ImageView groupBox = (ImageView) convertView.findViewById(R.id.groupBox);
        // The connecting line uses the top piece for the first child, the bottom piece for the
        // last and the centre piece between; a single child is both first and last and gets the
        // top piece, since that test comes first.
        if (childPosition == 0) {
            groupBox.setImageResource(R.drawable.storyline_group_line_top);
        } else if (isLastChild) {
            groupBox.setImageResource(R.drawable.storyline_group_line_button);
        } else {
            groupBox.setImageResource(R.drawable.storyline_group_line_center);
        }

        // All three triangles are hidden first, and at most one is shown again below.
        ImageView triangle = (ImageView) convertView.findViewById(R.id.centerTriangle);
        triangle.setVisibility(View.GONE);
        triangle = (ImageView) convertView.findViewById(R.id.upperTriangle);
        triangle.setVisibility(View.GONE);
        triangle = (ImageView) convertView.findViewById(R.id.lowerTriangle);
        triangle.setVisibility(View.GONE);

        // The count badge starts hidden with zero margins, undoing the shifted margins an
        // even-sized group may have left on this recycled line.
        FrameLayout participantsLayout = (FrameLayout) convertView.findViewById(R.id.numOfParticipantsLayout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        participantsLayout.setLayoutParams(params);
        participantsLayout.setVisibility(View.GONE);
        participantsLayout = (FrameLayout) convertView.findViewById(R.id.numOfParticipantsLayout);
        // Placement of the participant count: for an odd count n it sits on child n / 2 with the
        // centre triangle, for example child 2 of 5. For an even count it appears on child n / 2 -
        // 1 pushed 26 dp down and on child n / 2 pulled 26 dp up, for example children 1 and 2 of
        // 4.
        int size = ge.getAttachments().size();
        boolean isOdd = size % 2 != 0;
        if (isOdd) {
            if (childPosition == (size / 2)) {
                TextView countText = (TextView) convertView.findViewById(R.id.numberOfParticipantsText);
                countText.setText(Integer.toString(size));
                participantsLayout.setVisibility(View.VISIBLE);
                triangle = (ImageView) convertView.findViewById(R.id.centerTriangle);
                triangle.setVisibility(View.VISIBLE);
            } else {
                participantsLayout.setVisibility(View.GONE);
                triangle = (ImageView) convertView.findViewById(R.id.centerTriangle);
                triangle.setVisibility(View.GONE);
            }
        } else {
            int half = size / 2;
            if (childPosition == (half - 1)) {
                int count = ge.getAttachments().size();
                FrameLayout countLayout = (FrameLayout) convertView.findViewById(R.id.numOfParticipantsLayout);
                TextView countText = (TextView) convertView.findViewById(R.id.numberOfParticipantsText);
                countText.setText(Integer.toString(count));
                countText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));

                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, UiHelper.dpToPx(26, this.activity), 0, UiHelper.dpToPx(-26, this.activity));
                countLayout.setLayoutParams(params);
                countLayout.setVisibility(View.VISIBLE);

                triangle = (ImageView) convertView.findViewById(R.id.lowerTriangle);
                triangle.setVisibility(View.VISIBLE);
            } else if (childPosition == half) {
                int count = ge.getAttachments().size();
                FrameLayout countLayout = (FrameLayout) convertView.findViewById(R.id.numOfParticipantsLayout);
                TextView countText = (TextView) convertView.findViewById(R.id.numberOfParticipantsText);
                countText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
                countText.setText(Integer.toString(count));

                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, UiHelper.dpToPx(-26, this.activity), 0, UiHelper.dpToPx(26, this.activity));
                countLayout.setLayoutParams(params);
                countLayout.setVisibility(View.VISIBLE);

                triangle = (ImageView) convertView.findViewById(R.id.upperTriangle);
                triangle.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        // Matches getChild: 0 under the extended group call design or with no attachments,
        // otherwise the attachment count. The cast assumes the row at this position is a
        // TimelineEvent.
        TimelineEvent ge = (TimelineEvent) timelineItems.get(groupPosition);
        return ge.getAttachments() != null && !FeatureConfig.getBoolean2("design_extended_group_call_presentation")
                ? ge.getAttachments().size() : 0;
    }

    /**
     * Chooses the row view by event type: head, tail, chat kinds, group chat, or the default event
     * layout used for calls and date headers. Head and tail views are inflated anew on every bind;
     * the others reuse the passed view when its tag holds the matching holder.
     */
    @Nullable
    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, @Nullable View view,
                                   ViewGroup parent) {

        BaseEvent event = this.timelineItems.get(groupPosition);
        LayoutInflater inflater;
        // The activity's inflater is used when there is one, so views take its theme; the
        // application context is the fallback.
        if (this.activity != null) {
            inflater = (LayoutInflater) this.activity.getSystemService("layout_inflater");
        } else {
            inflater = (LayoutInflater) KandyApplication.getInstance().getAppContext().getSystemService("layout_inflater");
        }
        switch (event.getEventType()) {
            case TIME_LINE_HEAD: {
                View headerView = inflater.inflate(R.layout.timeline_header, null);
                if (headerView != null) {
                    Typeface lightFont = KandyApplication.getInstance().getFont(R.string.font_base_light);
                    TextView callBtn = (TextView) headerView.findViewById(R.id.text_timeline_call_btn);
                    callBtn.setTypeface(lightFont);
                    TextView infoBtn = (TextView) headerView.findViewById(R.id.text_timeline_info_btn);
                    infoBtn.setTypeface(lightFont);
                    TextView loadMoreBtn = (TextView) headerView.findViewById(R.id.text_timeline_load_more_btn);
                    loadMoreBtn.setTypeface(lightFont);

                    // When ensureList returns true, the call button is hidden and the info button
                    // turns INVISIBLE, keeping its space. The info button also loses its text and
                    // gets 5 dp of left padding.
                    boolean isFringOutEnabled = this.timelineFragment.ensureList();
                    if (!FeatureConfig.getBoolean2("featureEnable_calls") || isFringOutEnabled) {
                        callBtn.setVisibility(View.GONE);
                        if (isFringOutEnabled) {
                            infoBtn.setVisibility(View.INVISIBLE);
                        }

                        infoBtn.setText("");
                        infoBtn.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0F, this.activity.getResources().getDisplayMetrics()), 0, 0, 0);
                    }

                    // The session is cast to GsmContact here; contacts from the MVAS_CONTACT
                    // source get no info button.
                    if (((GsmContact) this.session).getNetworkType() == ContactDTO.ContactSource.MVAS_CONTACT) {
                        infoBtn.setVisibility(View.GONE);
                    }

                    callBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (timelineFragment != null) {
                                timelineFragment.startCall(CallType.AUDIO);
                            }
                        }
                    });
                    infoBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (timelineFragment != null) {
                                timelineFragment.showContactInfo();
                            }
                        }
                    });

                    // In the calls-only view with no call rows the load-more button is hidden;
                    // otherwise the fragment enables it unless an update is running.
                    if (this.filterMode == TimelineFilter.CALLS_ONLY && countCallEvents() == 0) {
                        loadMoreBtn.setVisibility(View.GONE);
                    } else {
                        this.timelineFragment.setLoadMoreState(loadMoreBtn, !this.timelineFragment.isUpdating());
                    }
                }

                return headerView;
            }

            case TIME_LINE_TAIL: {
                // A new footer view replaces the stored one on each bind.
                this.footerView = inflater.inflate(R.layout.timeline_footer, null);

                final TextView text = (TextView) this.footerView.findViewById(R.id.text_timeline_footer_text);
                LinearLayout indicator = (LinearLayout) this.footerView.findViewById(R.id.typing_indicator);
                final View wrapper = this.footerView.findViewById(R.id.wrapper);
                AvatarView avatar = (AvatarView) this.footerView.findViewById(R.id.footer_avatar);
                // The three indicator drawables are read through the activity, so activity must be
                // set before the tail binds.
                final Drawable dot3 = this.activity.getApplication().getResources().getDrawable(R.drawable.typing_indicator3);
                final Drawable dot2 = this.activity.getApplication().getResources().getDrawable(R.drawable.typing_indicator2);
                final Drawable dot1 = this.activity.getApplication().getResources().getDrawable(R.drawable.typing_indicator1);
                final ImageView firstDot;
                final ImageView secondDot;
                final ImageView thirdDot;
                if (indicator != null) {
                    // The dots are the first three children of the indicator layout; without that
                    // layout all three stay null and the text fallback is used.
                    firstDot = (ImageView) indicator.getChildAt(0);
                    secondDot = (ImageView) indicator.getChildAt(1);
                    thirdDot = (ImageView) indicator.getChildAt(2);
                } else {
                    thirdDot = null;
                    firstDot = null;
                    secondDot = null;
                }

                // With the header on, a size of 2 means only the head and the tail are present, so
                // the end-of-line images are hidden unless the config keeps them.
                if (timelineItems.size() == 2 && !FeatureConfig.getBoolean2("design_line_tail_on_empty_timeline")) {
                    this.footerView.findViewById(R.id.storyline_timeline_end).setVisibility(View.INVISIBLE);
                    this.footerView.findViewById(R.id.storyline_timeline_end_main_line).setVisibility(View.INVISIBLE);
                }

                // The previous timer animates views of the replaced footer, so it is stopped
                // before a new one may start.
                if (this.typingTimer != null) {
                    this.typingTimer.cancel();
                    this.typingTimer = null;
                }

                if (this.activity != null && (text != null || wrapper != null)) {
                    if (text != null) {
                        text.setTypeface(this.getTypeface());
                    }

                    GsmContact contact = null;
                    // Copied into a list so it can be walked by index from the end. The walk
                    // overwrites contact at each typing entry, so the last assignment, and the
                    // avatar shown, is the earliest-added typing user: with A typing, B not and C
                    // typing, the result is A.
                    List<Map.Entry<String, Pair<GsmContact, Boolean>>> typingBuddies = new ArrayList<>(this.typingBuddies.entrySet());

                    for (int i = typingBuddies.size() - 1; i >= 0; i--) {
                        Map.Entry<String, Pair<GsmContact, Boolean>> kvp = typingBuddies.get(i);
                        if (kvp.getValue().second) {
                            contact = (GsmContact) ((Pair) kvp.getValue()).first;
                        }
                    }

                    if (contact != null) {
                        this.typingTimer = new Timer();
                        this.typingStep = 0;
                        this.typingFrame = 0;
                        if (avatar != null) {
                            avatar.updateAvatarView(true, contact, false);
                        }

                        // 300 ms per frame with the dot indicator, 500 ms per step for the text
                        // dots. The Timer runs on its own thread, so every tick posts its view
                        // changes to mainHandler.
                        int duration = this.footerView.findViewById(R.id.typing_indicator) != null ? 300 : 500;
                        this.typingTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (wrapper != null) {
                                            wrapper.setVisibility(View.VISIBLE);
                                        }
                                        if (firstDot != null && secondDot != null && thirdDot != null) {
                                            // every dot cycles through the three indicator frames, shifted by its position
                                            Drawable[] frames = {dot1, dot2, dot3};
                                            // With typingFrame 0 the dots show frames 1, 2, 3;
                                            // with 1 they show 2, 3, 1; with 2 they show 3, 1, 2.
                                            firstDot.setImageDrawable(frames[typingFrame % 3]);
                                            secondDot.setImageDrawable(frames[(typingFrame + 1) % 3]);
                                            thirdDot.setImageDrawable(frames[(typingFrame + 2) % 3]);
                                            typingFrame = (typingFrame + 1) % 3;
                                        } else if (text != null) {
                                            // typingStep 0 to 3 gives an empty text, then one, two
                                            // and three dots, and then starts again.
                                            StringBuilder dots = new StringBuilder();
                                            for (int i = 0; i < typingStep; i++) {
                                                dots.append('.');
                                            }
                                            text.setText(dots);
                                            typingStep = (typingStep + 1) % 4;
                                        }
                                    }
                                });
                            }
                        }, 0L, (long) duration);
                    } else if (this.footerView.findViewById(R.id.typing_indicator) != null) {
                        wrapper.setVisibility(View.INVISIBLE);
                    } else {
                        text.setText("");
                    }
                }

                this.footerView.requestFocus();
                return this.footerView;
            }

            case CHAT_INCOMING:
            case CHAT_OUT_GOING:
            case INVITE:
            case INVITE_BY_CALL:
                // Within the chat kinds the finer type picks the binder; every inner case returns,
                // so nothing falls through to the group chat case.
                LogManager.logger.debug("TimeLineAdapter:handleChatView: event: " + event.getType());
                switch (event.getType()) {
                    case CHAT_IMAGE_THUMBNAIL:
                    case CHAT_VCF_THUMBNAIL:
                    case CHAT_VIDEO_THUMBNAIL:
                    case CHAT_OUTGOING_AUDIO_THUMBNAIL:
                    case CHAT_INCOMING_AUDIO_THUMBNAIL:
                        // Image, contact card and video thumbnails and both audio thumbnail types
                        // use the download layout with transfer controls.
                        return getImageDownloadView((ChatMessage) event, view, inflater, groupPosition);
                    case CHAT_OUTGOING_VIDEO:
                    case CHAT_INCOMING_VIDEO:
                    case CHAT_INCOMING_IMAGE:
                    case CHAT_OUTGOING_IMAGE:
                    case CHAT_INCOMING_LOCATION:
                    case CHAT_OUTGOING_LOCATION:
                        // Full image, video and location rows use the text row, which shows their
                        // picture in chatImage.
                        return getTextMessageView((ChatMessage) event, view, inflater, groupPosition);
                    case CHAT_INCOMING_AUDIO:
                    case CHAT_OUTGOING_AUDIO:
                        return getAudioView((ChatMessage) event, view, inflater, groupPosition);
                    case CHAT_OUTGOING_FILE_THUMBNAIL:
                    case CHAT_INCOMING_FILE_THUMBNAIL:
                    case CHAT_INCOMING_FILE:
                    case CHAT_OUTGOING_FILE: {
                        ChatMessage message = (ChatMessage) event;
                        // These cases cast the event to ChatFileMessage, so every type listed here
                        // must be backed by that class.
                        final ChatFileMessage fileMessage = (ChatFileMessage) message;

                        final FileViewHolder holder;
                        // A recycled view is reused only when its tag is a FileViewHolder; it
                        // keeps the incoming or outgoing layout it was built with.
                        if (view != null && view.getTag() instanceof FileViewHolder) {
                            holder = (FileViewHolder) view.getTag();

                        } else {
                            holder = new FileViewHolder();
                            if (message.isOutgoing()) {
                                view = inflater.inflate(R.layout.chat_file_outgoing_layout, null);

                            } else {
                                view = inflater.inflate(R.layout.chat_file_incoming_layout, null);
                            }

                            bindSenderName(holder, view, message);
                            holder.timelineLayout = view.findViewById(R.id.file_timeline_layout);
                            holder.avatar = (AvatarView) view.findViewById(R.id.avatar);
                            holder.fileTypeImage = (ImageView) view.findViewById(R.id.file_type_image);
                            holder.fileNameText = (TextView) view.findViewById(R.id.file_name_text);
                            holder.fileTypeText = (TextView) view.findViewById(R.id.file_type_text);
                            holder.fileSizeText = (TextView) view.findViewById(R.id.file_size_text);
                            holder.timeText = (TextView) view.findViewById(R.id.text_timeline_time);
                            holder.statusIndicator = (ImageView) view.findViewById(R.id.text_timeline_msg_status_indicator);

                            holder.downloadImage = (ImageView) view.findViewById(R.id.chat_download_image);
                            holder.downloadState.layout = (RelativeLayout) view.findViewById(R.id.chat_download_layout);
                            holder.downloadState.arrowImage = (ImageView) view.findViewById(R.id.chat_image_download_animation_arrow);
                            // The arrow's background drawable is the animation; it is read again
                            // after the background is changed below, because setBackgroundResource
                            // replaces the drawable.
                            holder.downloadState.animation = (AnimationDrawable) holder.downloadState.arrowImage.getBackground();
                            holder.downloadState.progressWheel = (ProgressWheel) view.findViewById(R.id.chat_image_download_progressbar);
                            view.setTag(holder);
                        }

                        holder.fileMessage = fileMessage;
                        final ChatManager manager = KandyApplication.getInstance().getImManager();
                        if (manager != null) {
                            // trackMessage is called on every bind of a chat row, whether the view
                            // is new or reused.
                            manager.trackMessage(message);

                        } else {
                            LogManager.logger.debug("TimeLineAdapter:handleChatFileView():Application.instance().getIMManager() is null");
                        }

                        // The conversation partner is taken from the first bound message when none
                        // was given.
                        if (this.session == null) {
                            this.session = message.getBuddy();
                        }

                        setAvatarVisibility(fileMessage, holder.avatar, view, groupPosition);
                        setStatusIconFor(holder.statusIndicator, message);
                        setItemClickListeners(holder.timelineLayout, message);
                        setSenderNameColorFor(holder, message);
                        holder.timeText.setText(this.dateFormat.format(message.getTimestamp()));
                        holder.timeText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));

                        ChatMessageItem item = fileMessage.getContent();
                        if (item != null) {
                            holder.fileNameText.setText(item.contentName);
                            if (!TextUtils.isEmpty(item.getExtension())) {
                                holder.fileTypeText.setText(item.getExtension().toUpperCase());

                            } else {
                                holder.fileTypeText.setText("");
                            }

                            String fileSize = Formatter.formatFileSize(KandyApplication.getInstance().getAppContext(), item.mediaLength);
                            holder.fileSizeText.setText(fileSize);

                            if (fileMessage.getContent() != null) {
                                holder.fileTypeImage.setImageResource(ChatFileMessage.getIconForExtension(fileMessage.getContent().getExtension()));
                            }
                        }

                        // Only the two file thumbnail types get transfer controls; other file rows
                        // hide them and always show the time.
                        boolean isThumbnail = false;
                        if (fileMessage.getType().equals(EventType.CHAT_OUTGOING_FILE_THUMBNAIL)
                                || fileMessage.getType().equals(EventType.CHAT_INCOMING_FILE_THUMBNAIL)) {
                            isThumbnail = true;
                        }

                        if (!isThumbnail) {
                            holder.downloadState.setVisibility(View.GONE);
                            holder.timeText.setVisibility(View.VISIBLE);
                            return view;

                        } else {
                            holder.downloadState.setVisibility(View.VISIBLE);
                            // During a transfer the time is hidden. Otherwise incoming rows show
                            // the time and the controls go back to frame 0 with an empty wheel.
                            if (KandyApplication.getInstance().getImManager().isTransferring(fileMessage.getContent().uuid)) {
                                holder.timeText.setVisibility(View.GONE);

                            } else {
                                holder.timeText.setVisibility(fileMessage.isIncoming2() ? View.VISIBLE : View.GONE);
                                holder.downloadState.progressWheel.reset();
                                holder.downloadState.animation.stop();
                                holder.downloadState.animation.selectDrawable(0);
                            }

                            // Incoming files and files needing a download get the download arrow;
                            // the rest get the upload arrow.
                            if (fileMessage.isIncoming2() || fileMessage.isDownloadRequired()) {
                                holder.downloadState.arrowImage.setBackgroundResource(R.anim.download);

                            } else {
                                holder.downloadState.arrowImage.setBackgroundResource(R.anim.upload);
                            }

                            holder.downloadState.animation = (AnimationDrawable) holder.downloadState.arrowImage.getBackground();
                            // The holder is added as an observer on each bind of a thumbnail row;
                            // its update removes it once the transfer completes or fails.
                            KandyApplication.getInstance().getImManager().addObserver(holder);
                            holder.downloadImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ChatMessageItem content = fileMessage.getContent();
                                    // Incoming files and files needing a download take this path.
                                    // All others only cancel a running upload.
                                    if (!fileMessage.isIncoming2() && !fileMessage.isDownloadRequired()) {
                                        LogManager.logger.debug("IMManager TimeLineAdapter.prepareFileDownloadUI(...) on click for incoming item");
                                        handleCancelMediaTransfer(content, holder.downloadState.layout);
                                    } else if (KandyApplication.getInstance().getImManager().isTransferring(content.uuid)) {
                                        // A transfer already in progress is cancelled instead of
                                        // starting a second download.
                                        handleCancelMediaTransfer(content, holder.downloadState.layout);
                                    } else if (content.getData() == null) {
                                        // A download starts only when showNoNetworkDialogIfNeeded
                                        // returns false and both storage permissions pass the
                                        // check. Otherwise this click starts nothing.
                                        if (activity != null && !activity.showNoNetworkDialogIfNeeded()) {
                                            if (PermissionUtils.checkAndRequestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 5557)) {
                                                LogManager.logger.debug("TimeLineAdapter.prepareFileDownloadUI(...).new OnClickListener() {...}:onClick user have not downloaded the content yet start downloading ");
                                                // The progress animation starts before the download.
                                                holder.downloadState.setVisibility(View.VISIBLE);
                                                holder.downloadState.animation.start();
                                                KandyApplication.getInstance().getImManager().downloadContent(content, fileMessage.getUserId(), null);
                                                return;
                                            }
                                            LogManager.logger.warn("TimeLineAdapter:onClick:  no permissionsandroid.permission.READ_EXTERNAL_STORAGE or android.permission.WRITE_EXTERNAL_STORAGE");
                                        }
                                    } else {
                                        fileMessage.startAction(activity);
                                    }
                                }
                            });

                            // Progress is looked up by the message uuid, so getUuid must hold a
                            // UUID string; UUID.fromString throws IllegalArgumentException
                            // otherwise.
                            int percentage = KandyApplication.getInstance().getImManager().getProgress(UUID.fromString(fileMessage.getUuid()));
                            LogManager.logger.debug("TimeLineAdapter:prepareFileDownloadUI percentage=" + percentage);
                            holder.downloadState.progressWheel.setProgress(percentage);
                            return view;
                        }
                    }

                    case CHAT_INCOMING_STICKER:
                    case CHAT_OUTGOING_STICKER: {
                        ChatMessage stickerMsg = (ChatMessage) event;
                        // Sticker rows start from the text row, whose tag is a TextViewHolder, and
                        // are then restyled.
                        view = getTextMessageView(stickerMsg, view, inflater, groupPosition);
                        TextViewHolder vh = (TextViewHolder) view.getTag();
                        final View bubbleWrapper = view.findViewById(stickerMsg.isOutgoing() ? R.id.wrapper : R.id.message_wrapper);
                        if (bubbleWrapper != null) {
                            // The sticker's background resource goes on the wrapper when present,
                            // on the message view and on the message view's parent.
                            bubbleWrapper.setBackgroundResource(stickerMsg.getBackgroundRes());
                        }
                        vh.messageView.setBackgroundResource(stickerMsg.getBackgroundRes());
                        View barView = (View) vh.messageView.getParent();
                        barView.setBackgroundResource(stickerMsg.getBackgroundRes());
                        // Outgoing stickers align to the end and incoming ones to the start, at
                        // their natural size.
                        vh.chatImage.setScaleType(stickerMsg.isOutgoing() ? ImageView.ScaleType.FIT_END : ImageView.ScaleType.FIT_START);
                        vh.chatImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                        ImageViewUtils.applyScaleType(vh.chatImage);
                        Drawable drawable = stickerMsg.getIconDrawable();
                        // Without a sticker drawable the corrupted-file placeholder is shown.
                        if (drawable != null) {
                            vh.chatImage.setImageDrawable(drawable);

                        } else {
                            vh.chatImage.setImageBitmap(stickerMsg.getCorruptedFileBitmap());
                        }

                        return view;
                    }

                    default:
                        return getTextMessageView((ChatMessage) event, view, inflater, groupPosition);

                }
            case GROUP_CHAT: {
                // The tag holds the event TextView itself. A recycled view with another tag falls
                // back to findViewById, and failing that to a detached TextView, so setText below
                // has a target but nothing on screen changes.
                if (view == null) {
                    view = inflater.inflate(R.layout.i_timeline_group_event, parent, false);
                    view.setTag(view.findViewById(R.id.event));
                }

                Object ev = view.getTag();
                if (!(ev instanceof TextView)) {
                    ev = view.findViewById(R.id.event);
                }

                if (!(ev instanceof TextView)) {
                    ev = new TextView(this.context);
                }

                TextView eventView = (TextView) ev;
                if (event instanceof GroupChatEvent) {
                    eventView.setText(((GroupChatEvent) event).getMessage());
                }

                return view;
            }
            default: {
                // callMode is updated before the holder is chosen, so a newly built holder takes
                // this row's direction.
                if (event instanceof CallEvent) {
                    this.callMode = ((CallEvent) event).isIncoming() ? CallDirection.INCOMING : CallDirection.OUTGOING;
                }

                final EventViewHolder holder;
                // A view is reused only with an EventViewHolder tag; a reused holder keeps its
                // layout side and its group block style.
                if (view != null && view.getTag() != null && view.getTag() instanceof EventViewHolder) {
                    holder = (EventViewHolder) view.getTag();
                } else {
                    view = inflater.inflate(BaseEvent.getDefaultLayout(), null);
                    Typeface boldFont = this.getTypeface();
                    Typeface normalFont = KandyApplication.getInstance().getFont(R.string.font_base_normal);
                    holder = new EventViewHolder();
                    holder.dateLayout = view.findViewById(R.id.timeline_date_layout);
                    holder.dateText = (TextView) holder.dateLayout.findViewById(R.id.text_timeline_date);
                    holder.dateText.setTypeface(boldFont);
                    holder.monthText = (TextView) view.findViewById(R.id.text_timeline_month);
                    holder.monthText.setTypeface(boldFont);
                    // Dual-side layout with a known direction: incoming rows show the in block,
                    // hide the out block and align to the right edge of the aligner view, and
                    // outgoing rows do the opposite. The holder's event image and avatar come from
                    // the chosen side.
                    if (this.callMode != 0 && FeatureConfig.getBoolean2("design_dual_side_time_line")) {
                        View layoutCallerInfo = view.findViewById(R.id.timeline_default_event_time_and_type_layout);
                        RelativeLayout eventAlignmentContainer = (RelativeLayout) layoutCallerInfo.getParent();
                        RelativeLayout.LayoutParams layoutRouteParams = (RelativeLayout.LayoutParams) eventAlignmentContainer.getLayoutParams();
                        RelativeLayout currLayoutEventInfo;
                        if (this.callMode == CallDirection.INCOMING) {
                            ImageView incomingImage = (ImageView) view.findViewById(R.id.time_line_event_img_incoming);
                            if (incomingImage != null) {
                                holder.eventImage = incomingImage;
                            }

                            currLayoutEventInfo = (RelativeLayout) layoutCallerInfo.findViewById(R.id.event_info_in);
                            layoutCallerInfo.findViewById(R.id.event_info_out).setVisibility(View.INVISIBLE);
                            holder.buddyAvatar = (AvatarView) layoutCallerInfo.findViewById(R.id.buddy_avatar_in);
                            layoutRouteParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.time_line_event_alingner);
                            layoutRouteParams.addRule(RelativeLayout.ALIGN_LEFT, -1);
                        } else {
                            ImageView outgoingImage = (ImageView) view.findViewById(R.id.time_line_event_img_outgoing);
                            if (outgoingImage != null) {
                                holder.eventImage = outgoingImage;
                            }

                            currLayoutEventInfo = (RelativeLayout) layoutCallerInfo.findViewById(R.id.event_info_out);
                            layoutRouteParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.time_line_event_alingner);
                            layoutRouteParams.addRule(RelativeLayout.ALIGN_RIGHT, -1);
                            holder.buddyAvatar = (AvatarView) layoutCallerInfo.findViewById(R.id.buddy_avatar_out);
                            layoutCallerInfo.findViewById(R.id.event_info_in).setVisibility(View.INVISIBLE);
                        }

                        currLayoutEventInfo.setVisibility(View.VISIBLE);
                        holder.eventLayout = currLayoutEventInfo.findViewById(R.id.time_line_event_layout);
                    } else {
                        holder.eventLayout = view.findViewById(R.id.timeline_default_event_time_and_type_layout);
                    }

                    // The time, direction and type views are looked up inside eventLayout, which
                    // is the chosen side's block in the dual-side case and the shared block
                    // otherwise.
                    holder.eventTimeText = (TextView) holder.eventLayout.findViewById(R.id.timeline_event_time);
                    holder.eventTimeText.setTypeface(normalFont);
                    holder.eventDirection = (ImageView) holder.eventLayout.findViewById(R.id.timeline_event_direction);
                    holder.eventTypeText = (TextView) holder.eventLayout.findViewById(R.id.timeline_event_type_text);
                    holder.eventTypeText.setTypeface(boldFont);
                    // In the dual-side design the duration sits inside the event block and the
                    // info layout is the event block itself; otherwise both come from the row
                    // root.
                    if (FeatureConfig.getBoolean2("design_dual_side_time_line")) {
                        holder.durationLayout = holder.eventLayout.findViewById(R.id.timeline_event_duration_layout);
                        holder.durationText = (TextView) holder.eventLayout.findViewById(R.id.text_timeline_event_duration);
                        holder.eventInfoLayout = holder.eventLayout;
                    } else {
                        holder.durationLayout = view.findViewById(R.id.timeline_event_duration_layout);
                        holder.durationText = (TextView) view.findViewById(R.id.text_timeline_event_duration);
                        holder.eventInfoLayout = view.findViewById(R.id.time_line_event_layout);
                    }

                    holder.forwardedFromText = (TextView) holder.eventInfoLayout.findViewById(R.id.timeline_forwarded_from_text);
                    if (holder.durationText != null) {
                        holder.durationText.setTypeface(boldFont);
                    }

                    holder.groupEventLayout = view.findViewById(R.id.time_line_group_event_layout);
                    if (this.incomingTextColor <= 0) {
                        this.incomingTextColor = this.activity.getResources().getColor(R.color.chat_text_color);
                    }

                    if (this.outgoingTextColor <= 0) {
                        this.outgoingTextColor = this.activity.getResources().getColor(R.color.outgoing_message_text);
                    }

                    RelativeLayout.LayoutParams eventAlignmentParams;
                    // Extended presentation with a direction: the group block is aligned and
                    // colored by direction and takes its views from the group layout. Every other
                    // holder takes the classic group views: participant count, time, direction
                    // icon, type text and the open arrow.
                    if (this.callMode != 0 && FeatureConfig.getBoolean2("design_dual_side_time_line") && FeatureConfig.getBoolean2("design_extended_group_call_presentation")) {
                        eventAlignmentParams = (RelativeLayout.LayoutParams) holder.groupEventLayout.getLayoutParams();
                        holder.groupEventTypeText = (TextView) holder.groupEventLayout.findViewById(R.id.groupEventTypeText);
                        holder.groupDurationText = (TextView) holder.groupEventLayout.findViewById(R.id.timeline_group_event_duration);
                        holder.groupEventTimeText = (TextView) holder.groupEventLayout.findViewById(R.id.timeline_event_time);
                        holder.groupEventTimeText.setGravity(Gravity.RIGHT);
                        int backgroundRes;
                        if (this.callMode == CallDirection.INCOMING) {
                            // ALIGN_PARENT_RIGHT is cleared before
                            // ALIGN_PARENT_LEFT is added for incoming rows.
                            UiHelper.removeLayoutRule(eventAlignmentParams, RelativeLayout.ALIGN_PARENT_RIGHT);
                            eventAlignmentParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.time_line_event_group_alingner);
                            eventAlignmentParams.addRule(RelativeLayout.ALIGN_LEFT, -1);
                            eventAlignmentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            holder.groupEventTypeText.setTextColor(this.incomingTextColor);
                            holder.groupEventTimeText.setTextColor(this.incomingTextColor);
                            holder.groupDurationText.setTextColor(this.incomingTextColor);
                            backgroundRes = R.drawable.chat_log_group_background_incoming;
                            UiHelper.setViewBackground(holder.groupEventLayout, this.activity.getResources().getDrawable(backgroundRes));
                        } else {
                            // ALIGN_PARENT_LEFT is cleared before ALIGN_PARENT_RIGHT
                            // is added for outgoing rows.
                            UiHelper.removeLayoutRule(eventAlignmentParams, RelativeLayout.ALIGN_PARENT_LEFT);
                            eventAlignmentParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.time_line_event_group_alingner);
                            eventAlignmentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            eventAlignmentParams.addRule(RelativeLayout.ALIGN_RIGHT, -1);
                            holder.groupEventTypeText.setTextColor(this.outgoingTextColor);
                            holder.groupEventTimeText.setTextColor(this.outgoingTextColor);
                            holder.groupDurationText.setTextColor(this.outgoingTextColor);
                            backgroundRes = R.drawable.chat_log_group_background_outgoing;
                            UiHelper.setViewBackground(holder.groupEventLayout, this.activity.getResources().getDrawable(backgroundRes));
                        }

                        holder.groupEventTypeText.setTypeface(boldFont);
                    } else {
                        holder.participantsText = (TextView) view.findViewById(R.id.timeline_num_of_participants);
                        if (holder.participantsText != null) {
                            holder.participantsText.setTypeface(boldFont);
                        }

                        holder.groupEventTimeText = (TextView) holder.groupEventLayout.findViewById(R.id.timeline_event_time);
                        if (holder.groupEventTimeText != null) {
                            holder.groupEventTimeText.setTypeface(normalFont);
                        }

                        holder.groupEventDirection = (ImageView) holder.groupEventLayout.findViewById(R.id.timeline_event_direction);
                        holder.groupEventTypeText = (TextView) holder.groupEventLayout.findViewById(R.id.timeline_event_type_text);
                        if (holder.groupEventTypeText != null) {
                            holder.groupEventTypeText.setTypeface(boldFont);
                        }

                        holder.groupOpenImage = (ImageView) view.findViewById(R.id.timeline_group_open_img);
                    }

                    view.setTag(holder);
                }

                TimelineEvent timelineEvent = (TimelineEvent) event;
                // The forwarded-from line shows only on FRINGIN_CALL and MISSED_FRINGIN_CALL rows
                // with non-empty additional text, as the prefix string followed by that text;
                // every other row hides it, which also clears a recycled holder.
                if (holder.forwardedFromText != null) {
                    if ((event.getEventType() != EventType.FRINGIN_CALL && event.getEventType()
                            != EventType.MISSED_FRINGIN_CALL) || TextUtils.isEmpty(timelineEvent.getAdditionalText())) {
                        holder.forwardedFromText.setVisibility(View.GONE);
                    } else {
                        holder.forwardedFromText.setVisibility(View.VISIBLE);
                        String forwardedFrom = KandyApplication.getInstance().getAppContext().getResources().getString(R.string.forwarded_from);
                        holder.forwardedFromText.setText(forwardedFrom + timelineEvent.getAdditionalText());
                    }
                }

                // The open arrow follows the list's expanded state for this group.
                if (holder.groupOpenImage != null) {
                    if (isExpanded) {
                        holder.groupOpenImage.setImageBitmap(this.arrowOpenBitmap);
                    } else {
                        holder.groupOpenImage.setImageBitmap(this.arrowBitmap);
                    }
                }

                this.setAvatarVisibility(timelineEvent, holder.buddyAvatar, view, groupPosition);
                // Merged rows show the date block. Without a custom format the day gets two
                // digits, so the 7th shows 07 and the 23rd shows 23; a non-empty config format
                // replaces the day text entirely, while the month text still comes from the months
                // array.
                if (timelineEvent.isMerged()) {
                    holder.dateLayout.setVisibility(View.VISIBLE);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(timelineEvent.getTimestamp());
                    // MONTH counts from 0. The
                    // months array must therefore list twelve names starting with January.
                    int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                    int monthOfEvent = calendar.get(Calendar.MONTH);
                    String[] monthsStringArr = KandyApplication.getInstance().getAppContext().getResources().getStringArray(R.array.months);
                    String alternateDateFormat = FeatureConfig.getString("feature_enable_timeline_custom_date_format");
                    if (!TextUtils.isEmpty(alternateDateFormat)) {
                        Date eventDate = calendar.getTime();
                        Locale locale = KandyApplication.getInstance().getAppContext().getResources().getConfiguration().locale;
                        SimpleDateFormat customFormat = new SimpleDateFormat(alternateDateFormat, locale);
                        String formatedDate = customFormat.format(eventDate);
                        holder.dateText.setText(formatedDate);
                    } else if (dayOfMonth < 10) {
                        holder.dateText.setText("0" + Integer.toString(dayOfMonth));
                    } else {
                        holder.dateText.setText(Integer.toString(dayOfMonth));
                    }

                    holder.monthText.setText(monthsStringArr[monthOfEvent]);
                } else {
                    holder.dateLayout.setVisibility(View.GONE);
                }

                if (holder.eventImage != null) {
                    // Blocked sessions hide the event icon. The first row leaves it as it was;
                    // later rows show it when the config says always, when the row is merged or
                    // when its type differs from the previous row's, so an unmerged second
                    // MISSED_VOICE_CALL in a row gets no icon.
                    if (this.session.isBlocked()) {
                        holder.eventImage.setVisibility(View.GONE);
                    } else if (groupPosition > 0) {
                        boolean showEventImage = false;

                        if (FeatureConfig.getBoolean2("feature_show_always_event_icon_in_timeline")) {
                            showEventImage = true;
                        } else if (timelineEvent.isMerged()) {
                            showEventImage = true;
                        } else if (timelineEvent.getEventType() != (this.timelineItems.get(groupPosition - 1)).getEventType()) {
                            showEventImage = true;
                        }

                        if (showEventImage) {
                            int imageRes = timelineEvent.getSubtitleRes();
                            // A -1 resource only logs and is still passed to setImageResource.
                            if (imageRes == -1) {
                                LogManager.logger.warn("IMArrayAdapter:setDefaultViewValues got -1 for event image " + timelineEvent);
                            }

                            holder.eventImage.setVisibility(View.VISIBLE);
                            holder.eventImage.setImageResource(imageRes);
                            if (FeatureConfig.getBoolean2("design_extended_group_call_presentation") && timelineEvent.isValidUser()) {
                                holder.eventImage.setClickable(false);
                            }
                        } else {
                            holder.eventImage.setVisibility(View.GONE);
                        }
                    }
                }

                if (holder.durationLayout != null) {
                    holder.durationLayout.setVisibility(View.VISIBLE);
                }

                if (holder.durationText != null) {
                    // Missed and unanswered kinds replace the duration with the label resource in
                    // the event's text color; the rest show the sub text.
                    EventType eventType = timelineEvent.getEventType();
                    boolean isMissedCall;
                    switch (eventType) {
                        case ANSWERED_ON_OTHER_DEVICE:
                        case MISSED_VOICE_CALL:
                        case UNANSWERED_FRING_OUT_CALL:
                        case UNANSWERED_OUTGOING_VOICE_CALL:
                        case UNANSWERED_INCOMING_VOICE_CALL:
                        case UNANSWERED_FRING_IN_CALL:
                        case UNANSWERED_OUTGOING_VIDEO_CALL:
                        case UNANSWERED_INCOMING_VIDEO_CALL:
                        case CALL_FAILED:
                        case MISSED_HUNT_GROUP_CALL:
                        case UNANSWERED_HUNT_GROUP_CALL:
                            isMissedCall = true;
                            break;
                        default:
                            isMissedCall = false;
                            break;
                    }
                    if (isMissedCall) {
                        holder.durationText.setTextColor(this.context.getResources().getColor(timelineEvent.getTextColor()));
                        holder.durationText.setText(timelineEvent.getLayoutRes2());
                    } else {
                        holder.durationText.setText(timelineEvent.getSubText());
                    }
                }

                // Valid-user rows use the group block: the normal event block is hidden and the
                // participant container is emptied. Without the extended design the row also shows
                // the open arrow and a count such as +3 for three attachments.
                if (timelineEvent.isValidUser()) {
                    holder.eventLayout.setVisibility(View.GONE);
                    holder.groupEventLayout.setVisibility(View.VISIBLE);
                    holder.groupEventTimeText.setText(this.dateFormat.format(event.getTimestamp()));
                    holder.groupEventTypeText.setText(timelineEvent.getLayoutRes2());
                    holder.groupDurationText.setText(timelineEvent.getSubText());
                    ((LinearLayout) holder.groupEventLayout.findViewById(R.id.group_participants)).removeAllViews();
                    if (!FeatureConfig.getBoolean2("design_extended_group_call_presentation")) {
                        holder.groupOpenImage.setVisibility(View.VISIBLE);
                        holder.participantsText.setText("+" + timelineEvent.getAttachments().size());
                        holder.groupEventTimeText.setText(this.dateFormat.format(event.getTimestamp()));
                        holder.groupEventDirection.setImageResource(timelineEvent.getSubtitleRes());
                        holder.groupEventTypeText.setText(timelineEvent.getLayoutRes2());
                        this.setDurationColor(timelineEvent.getSubtitleRes(), holder.groupEventTypeText);
                    }
                } else {
                    // Chat rows and hunt group calls get no tap on the event icon; for the others
                    // a tap starts the event's action.
                    if (holder.eventImage != null && timelineEvent.getEventType() != EventType.CHAT_INCOMING
                            && timelineEvent.getEventType() != EventType.CHAT_OUT_GOING
                            && !TimelineEvent.isHuntGroupCall(timelineEvent)) {
                        this.setItemClickListeners(holder.eventImage, timelineEvent);
                    }

                    if (holder.groupOpenImage != null) {
                        holder.groupOpenImage.setVisibility(View.INVISIBLE);
                    }

                    if (holder.groupEventLayout != null) {
                        holder.groupEventLayout.setVisibility(View.GONE);
                    }

                    // Date header rows hide the event and duration blocks and pass a null avatar,
                    // which hides both side avatars, leaving only the date block.
                    if (timelineEvent.getEventType() == EventType.TIME_LINE_DATE) {
                        if (holder.eventLayout != null) {
                            holder.eventLayout.setVisibility(View.GONE);
                        }

                        if (holder.durationLayout != null) {
                            holder.durationLayout.setVisibility(View.GONE);
                        }

                        view.findViewById(R.id.timeline_default_event_time_and_type_layout).setVisibility(View.GONE);
                        this.setAvatarVisibility(timelineEvent, null, view, groupPosition);
                    } else {
                        // Other rows show the time and direction icon; the type text color follows
                        // the icon through setDurationColor, or the event's own color when the
                        // layout has no direction view. A negative label resource leaves the old
                        // text.
                        holder.eventLayout.setVisibility(View.VISIBLE);
                        holder.eventTimeText.setText(this.dateFormat.format(event.getTimestamp()));
                        int directionRes = timelineEvent.getSubtitleRes();
                        if (holder.eventDirection != null) {
                            holder.eventDirection.setImageResource(directionRes);
                            this.setDurationColor(directionRes, holder.eventTypeText);
                        } else {
                            holder.eventTypeText.setTextColor(this.context.getResources().getColor(timelineEvent.getTextColor()));
                        }

                        if (timelineEvent.getLayoutRes2() >= 0) {
                            holder.eventTypeText.setText(timelineEvent.getLayoutRes2());
                        }

                        // These two pairs of call types get their own bubble backgrounds; other
                        // rows keep whatever background the layout or an earlier bind set.
                        if (timelineEvent.getEventType() == EventType.FRINGIN_CALL || timelineEvent.getEventType() == EventType.UNANSWERED_FRING_IN_CALL) {
                            holder.eventInfoLayout.setBackgroundResource(R.drawable.timeline_bubble_fring_in_call_selector);
                        }

                        if (timelineEvent.getEventType() == EventType.FRINGOUT_CALL || timelineEvent.getEventType() == EventType.UNANSWERED_FRING_OUT_CALL) {
                            holder.eventInfoLayout.setBackgroundResource(R.drawable.timeline_bubble_fring_out_call_selector);
                        }
                    }
                }

                return view;
            }
        }
    }

    /**
     * Binds a full audio message: play button, seek bar, play time, VU meter and voice-mail
     * envelope. A reused holder has its views bound to this message's audio event again.
     */
    @Nullable
    private View getAudioView(@NonNull final ChatMessage message, @Nullable View view, @NonNull LayoutInflater inflater,
                              int groupPosition) {
        ChatAudioEvent audioEvent = (ChatAudioEvent) message;
        View result;
        AudioViewHolder holder;
        if (view != null && view.getTag() instanceof AudioViewHolder) {
            // Before a recycled holder is rebound, every audio row that is playing is stopped,
            // whichever message it belongs to.
            for (BaseEvent item : timelineItems) {
                if (item instanceof ChatAudioEvent) {
                    ChatAudioEvent other = (ChatAudioEvent) item;
                    if (other.isPlaying()) {
                        other.stopPlayback();
                    }
                }
            }
            holder = (AudioViewHolder) view.getTag();
            audioEvent.refresh();
            // On reuse bindViews runs only when the event reports no progress bar; a new holder
            // always binds.
            if (!audioEvent.hasProgressBar()) {
                audioEvent.bindViews(holder.seekBar, holder.playImage, holder.playTime);
            }
            result = view;
        } else {
            holder = new AudioViewHolder();
            if (message.isOutgoing()) {
                result = inflater.inflate(R.layout.audio_entry_outgoing, null);
            } else {
                result = inflater.inflate(R.layout.audio_entry_incoming, null);
            }
            bindSenderName(holder, result, message);
            holder.playLayout = (LinearLayout) result.findViewById(R.id.play_image_layout);
            holder.playImage = (ImageView) result.findViewById(R.id.play_image);
            holder.timeText = (TextView) result.findViewById(R.id.text_timeline_time);
            holder.playTime = (Chronometer) result.findViewById(R.id.text_play_time);
            if (holder.playTime != null) {
                holder.playTime.setTypeface(getTypeface());
            }
            holder.seekBar = (SeekBar) result.findViewById(R.id.play_progress_bar);
            audioEvent.bindViews(holder.seekBar, holder.playImage, holder.playTime);
            holder.statusIndicator = (ImageView) result.findViewById(R.id.text_timeline_msg_status_indicator);
            holder.avatar = (AvatarView) result.findViewById(R.id.avatar);
            holder.vuMeter = (VuMeterView) result.findViewById(R.id.vumeter);
            holder.envelope = (ImageView) result.findViewById(R.id.envelop);
            result.setTag(holder);
        }
        final AudioViewHolder finalHolder = holder;
        // The listener is set on every bind. The VU meter fades out at either end and in between
        // them: with a max of 100, progress 0 or 100 fades it out and 40 fades it in.
        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(@NonNull SeekBar bar, int progress, boolean fromUser) {
                if (finalHolder.vuMeter != null) {
                    if (progress == 0 || bar.getMax() == progress) {
                        finalHolder.vuMeter.fadeOut();
                        return;
                    }
                    finalHolder.vuMeter.fadeIn();
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
        });
        ChatManager manager = KandyApplication.getInstance().getImManager();
        if (manager != null) {
            manager.trackMessage(message);
        } else {
            LogManager.logger.debug("TimeLineAdapter:handleChatTextView():Application.instance().getIMManager() is null");
        }
        if (session == null) {
            session = message.getBuddy();
        }
        // The thumbnail goes into the play button image.
        getThumbnailBitmap(new ThumbnailSource() {
            @Override
            @Nullable
            public final Bitmap loadBitmap() {
                return message.getThumbnailBitmap();
            }

            @Override
            public final Bitmap getCachedBitmap() {
                return message.getImageBitmap();
            }

            @Override
            public final void applyBitmap(@NonNull ImageView target, Bitmap bitmap) {
                target.setImageBitmap(bitmap);
            }
        }, message, holder.playImage);
        // The play time shows the full media length until playback changes it.
        long duration = message.getContent().getMediaDurationMs();
        holder.playTime.setText(ChatMessageItem.formatDuration(duration));
        setAvatarVisibility(audioEvent, holder.avatar, result, groupPosition);
        setStatusIconFor(holder.statusIndicator, message);
        setItemClickListeners(holder.playLayout, message);
        holder.timeText.setText(dateFormat.format(message.getTimestamp()));
        holder.timeText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
        setSenderNameColorFor(holder, message);
        // The envelope marks incoming voice mail audio; other rows hide it.
        if (message.isIncoming2() && message.getContent().isVoiceMail()) {
            holder.envelope.setVisibility(View.VISIBLE);
        } else if (holder.envelope != null) {
            holder.envelope.setVisibility(View.GONE);
        }
        return result;
    }

    /**
     * Binds rows with transfer controls: image, contact card and video thumbnails and audio
     * thumbnails. New views are assembled per kind; every bind then picks the side of the message,
     * sets the time and controls from the transfer state and registers the holder for transfer
     * updates.
     */
    @Nullable
    private View getImageDownloadView(final ChatMessage message, @Nullable View view, @NonNull LayoutInflater inflater,
                                      int groupPosition) {
        boolean isVcf = message instanceof ChatVcfEvent;
        boolean isAudio = message instanceof ChatAudioEvent;
        boolean isVcfDownload = isVcf && message.isDownloadRequired();
        ImageDownloadViewHolder holder;
        View result;
        // Reuse needs a VcfViewHolder for contact cards and any ImageDownloadViewHolder otherwise;
        // VcfViewHolder extends ImageDownloadViewHolder, so a card's view can be reused for an
        // image row but not the reverse.
        if (!(view != null && (!isVcf || view.getTag() instanceof VcfViewHolder)
                && (isVcf || view.getTag() instanceof ImageDownloadViewHolder))) {
            if (isVcf) {
                holder = new VcfViewHolder();
            } else {
                holder = new ImageDownloadViewHolder();
            }
            if (isVcf) {
                result = inflater.inflate(R.layout.chat_vcf_download, null);
            } else {
                result = inflater.inflate(R.layout.chat_download_image_layout, null);
            }
            bindSenderName(holder, result, message);
            // Contact cards fill both side containers with full-size content; the bind below uses
            // the right one for outgoing and the left one for incoming messages.
            if (isVcf) {
                ViewGroup leftContainer = (ViewGroup) result.findViewById(R.id.content_layout);
                leftContainer.removeAllViews();
                ViewGroup rightContainer = (ViewGroup) result.findViewById(R.id.content_layout_right);
                rightContainer.removeAllViews();
                View leftContent = inflater.inflate(R.layout.chat_download_vcf_layout, null);
                leftContainer.addView(leftContent);
                leftContent.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                leftContent.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                View rightContent = inflater.inflate(R.layout.chat_download_vcf_layout_right, null);
                rightContainer.addView(rightContent);
                rightContent.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                rightContent.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                VcfViewHolder vcfHolder = (VcfViewHolder) holder;
                vcfHolder.rightContent = rightContent;
                vcfHolder.leftContent = leftContent;
            } else if (isAudio) {
                View imageLayout;
                if (message.isIncoming2()) {
                    imageLayout = result.findViewById(R.id.chat_image_left_layout);
                } else {
                    imageLayout = result.findViewById(R.id.chat_image_right_layout);
                }
                // For audio, the image layout on the message's side is replaced by an audio layout
                // inserted at the same index. In the dual-side incoming case the item wrapper and
                // time view are removed instead, and the audio layout takes the wrapper's index.
                ViewGroup container = (ViewGroup) imageLayout.getParent();
                int index;
                if (FeatureConfig.getBoolean2("design_dual_side_time_line") && message.isIncoming2()) {
                    View itemWrapper = result.findViewById(R.id.chat_item_wrapper);
                    View timeView = result.findViewById(R.id.time);
                    container = (ViewGroup) itemWrapper.getParent();
                    index = container.indexOfChild(itemWrapper);
                    container.removeView(itemWrapper);
                    container.removeView(timeView);
                } else {
                    index = container.indexOfChild(imageLayout);
                    container.removeView(imageLayout);
                    View leftAvatar;
                    if (message.isIncoming2()) {
                        leftAvatar = container.findViewById(R.id.left_avatar);
                    } else {
                        leftAvatar = null;
                    }
                    // When a left avatar is found, the avatar and the sender name are removed and
                    // the insert index drops by one for each, so an image layout at index 3 gives
                    // index 1.
                    if (leftAvatar != null) {
                        container.removeView(leftAvatar);
                        index--;
                    }
                    if (leftAvatar != null) {
                        container.removeView(message.isIncoming2() ? container.findViewById(R.id.sender_name) : null);
                        index--;
                    }
                }
                View audioLayout = inflater.inflate(((ChatAudioEvent) message).isIncoming2() ? R.layout.chat_download_audio_layout
                        : R.layout.chat_upload_audio_layout, null);
                // In a blocked session incoming audio shows the sender name and separator of the
                // audio layout.
                if (message.isIncoming2() && session.isBlocked()) {
                    holder.senderName = (TextView) audioLayout.findViewById(R.id.sender_name);
                    holder.senderName.setVisibility(View.VISIBLE);
                    audioLayout.findViewById(R.id.sender_name_separator).setVisibility(View.VISIBLE);
                }
                holder.playTime = (Chronometer) audioLayout.findViewById(R.id.text_play_time);
                if (holder.playTime != null) {
                    holder.playTime.setTypeface(getTypeface());
                }
                holder.seekBar = (SeekBar) audioLayout.findViewById(R.id.play_progress_bar);
                // The touch listener consumes every touch, so the bar only shows progress and
                // cannot be dragged.
                holder.seekBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public final boolean onTouch(View v, MotionEvent motionEvent) {
                        return true;
                    }
                });
                if (message.isIncoming2()) {
                    holder.leftImage = (RoundedImageView) audioLayout.findViewById(R.id.chat_image_left);
                    holder.leftState.layout = (RelativeLayout) audioLayout.findViewById(R.id.chat_image_left_layout);
                    holder.leftState.arrowImage = (ImageView) audioLayout.findViewById(R.id.chat_image_left_download_animation_arrow);
                    holder.leftState.animation = (AnimationDrawable) holder.leftState.arrowImage.getBackground();
                    holder.leftState.progressWheel = (ProgressWheel) audioLayout.findViewById(R.id.chat_image_left_download_progressbar);
                    holder.avatar = (AvatarView) audioLayout.findViewById(R.id.avatar);
                    container.addView(audioLayout, index);
                } else {
                    holder.rightImage = (RoundedImageView) audioLayout.findViewById(R.id.chat_image_right);
                    holder.rightState.layout = (RelativeLayout) audioLayout.findViewById(R.id.chat_image_right_layout);
                    holder.rightState.arrowImage = (ImageView) audioLayout.findViewById(R.id.chat_image_right_download_animation_arrow);
                    holder.rightState.animation = (AnimationDrawable) holder.rightState.arrowImage.getBackground();
                    holder.rightState.progressWheel = (ProgressWheel) audioLayout.findViewById(R.id.chat_image_right_download_progressbar);
                    holder.leftState.progressWheel = (ProgressWheel) result.findViewById(R.id.chat_image_left_download_progressbar);
                    holder.leftState.layout = (RelativeLayout) result.findViewById(R.id.chat_image_left_layout);
                    holder.avatar = (AvatarView) audioLayout.findViewById(R.id.avatar);
                    container.addView(audioLayout, index);
                    if (FeatureConfig.getBoolean2("design_dual_side_time_line")) {
                        ((RelativeLayout.LayoutParams) audioLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        ((RelativeLayout.LayoutParams) audioLayout.getLayoutParams()).width = RelativeLayout.LayoutParams.MATCH_PARENT;
                        audioLayout.setPadding(0, 0, 0, 0);
                    }
                }
                boolean incoming = message.isIncoming2();
                // A non-zero edge margin goes on the container's left for incoming rows and on its
                // right for outgoing rows.
                int margin = (int) this.context.getResources().getDimension(R.dimen.timeline_bubble_margin_from_screen_adge);
                if (margin != 0) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                    if (incoming) {
                        layoutParams.leftMargin = margin;
                    } else {
                        layoutParams.rightMargin = margin;
                    }
                    container.setLayoutParams(layoutParams);
                }
                holder.timeText = (TextView) result.findViewById(R.id.text_timeline_time);
            } else {
                holder.leftImage = (RoundedImageView) result.findViewById(R.id.chat_image_left);
                holder.leftState.layout = (RelativeLayout) result.findViewById(R.id.chat_image_left_layout);
                holder.leftState.arrowImage = (ImageView) result.findViewById(R.id.chat_image_left_download_animation_arrow);
                holder.leftState.animation = (AnimationDrawable) holder.leftState.arrowImage.getBackground();
                holder.leftState.progressWheel = (ProgressWheel) result.findViewById(R.id.chat_image_left_download_progressbar);
                if (message.isIncoming2()) {
                    holder.avatar = (AvatarView) result.findViewById(R.id.left_avatar);
                } else {
                    holder.avatar = (AvatarView) result.findViewById(R.id.rght_avatar);
                }
                holder.timeText = (TextView) result.findViewById(R.id.text_timeline_time);
            }
            // Whatever the branches set, both images, both side states and the progress controls
            // are looked up again from the whole row, which by now includes any inserted audio
            // layout.
            holder.rightImage = (RoundedImageView) result.findViewById(R.id.chat_image_right);
            holder.progressBar = (ProgressBar) result.findViewById(R.id.progressBar1);
            holder.downloadButton = (Button) result.findViewById(R.id.downloadButton);
            holder.progressLayout = (LinearLayout) result.findViewById(R.id.progressBarLayout);
            holder.rightState.layout = (RelativeLayout) result.findViewById(R.id.chat_image_right_layout);
            holder.rightState.arrowImage = (ImageView) result.findViewById(R.id.chat_image_right_download_animation_arrow);
            holder.rightState.animation = (AnimationDrawable) holder.rightState.arrowImage.getBackground();
            holder.rightState.progressWheel = (ProgressWheel) result.findViewById(R.id.chat_image_right_download_progressbar);
            holder.leftImage = (RoundedImageView) result.findViewById(R.id.chat_image_left);
            holder.leftState.layout = (RelativeLayout) result.findViewById(R.id.chat_image_left_layout);
            holder.leftState.arrowImage = (ImageView) result.findViewById(R.id.chat_image_left_download_animation_arrow);
            holder.leftState.animation = (AnimationDrawable) holder.leftState.arrowImage.getBackground();
            holder.leftState.progressWheel = (ProgressWheel) result.findViewById(R.id.chat_image_left_download_progressbar);
            result.setTag(holder);
        } else {
            holder = (ImageDownloadViewHolder) view.getTag();
            result = view;
        }
        // Contact cards bind the name, its color, the time view and the background from the side's
        // content on every bind, falling back to the row's time view.
        if (isVcf) {
            ChatVcfEvent vcfEvent = (ChatVcfEvent) message;
            View content;
            if (message.isOutgoing()) {
                content = ((VcfViewHolder) holder).rightContent;
            } else {
                content = ((VcfViewHolder) holder).leftContent;
            }
            holder.contactName = (TextView) content.findViewById(R.id.contact_name);
            holder.contactName.setText(((VcfMessageItem) message.getContent()).getContactName());
            holder.contactName.setTextColor(KandyApplication.getInstance().resolveColor(vcfEvent.getPreviewLines()));
            holder.timeText = (TextView) content.findViewById(R.id.text_timeline_time);
            if (holder.timeText == null) {
                holder.timeText = (TextView) result.findViewById(R.id.text_timeline_time);
            }
            content.setBackgroundResource(vcfEvent.getBackgroundRes());
            holder.avatar = (AvatarView) result.findViewById(message.isIncoming2() ? R.id.left_avatar : R.id.rght_avatar);
        }
        setAvatarVisibility(message, holder.avatar, result, groupPosition);
        if (result.findViewById(R.id.chat_item_wrapper) != null) {
            if (message.isIncoming2()) {
                result.findViewById(R.id.chat_item_wrapper).setVisibility(View.VISIBLE);
            } else {
                result.findViewById(R.id.chat_item_wrapper).setVisibility(View.GONE);
            }
        }
        setSenderNameColorFor(holder, message);
        // The active state is the side of the message. Incoming rows hide the right controls with
        // GONE; outgoing rows hide the left with INVISIBLE, which keeps its space.
        if (message.isIncoming2()) {
            holder.rightState.setVisibility(View.GONE);
            holder.leftState.setVisibility(View.VISIBLE);
            holder.image = (ImageView) result.findViewById(R.id.chat_image_left);
            holder.activeState = holder.leftState;
        } else {
            holder.leftState.setVisibility(View.INVISIBLE);
            holder.rightState.setVisibility(View.VISIBLE);
            holder.image = (ImageView) result.findViewById(R.id.chat_image_right);
            holder.activeState = holder.rightState;
        }
        if (holder.contactName != null) {
            holder.contactName.setText(((VcfMessageItem) message.getContent()).getContactName());
            holder.contactName.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
        }
        if (holder.playTime != null) {
            long duration = message.getContent().getMediaDurationMs();
            holder.playTime.setText(ChatMessageItem.formatDuration(duration));
        }
        // While a transfer runs the time is hidden. Otherwise the time shows for incoming rows and
        // for contact cards needing a download, and the wheel and arrow go back to frame 0; in
        // both cases the active controls end up visible because of the lines after this block.
        if (KandyApplication.getInstance().getImManager().isTransferring(message.getContent().uuid)) {
            holder.activeState.setVisibility(View.VISIBLE);
            if (holder.timeText != null) {
                holder.timeText.setVisibility(View.GONE);
            }
        } else {
            if (holder.timeText != null) {
                if (!message.isIncoming2() && !isVcfDownload) {
                    holder.timeText.setVisibility(View.GONE);
                } else {
                    holder.timeText.setVisibility(View.VISIBLE);
                    holder.timeText.setText(dateFormat.format(message.getTimestamp()));
                    holder.timeText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
                    if (isVcf) {
                        holder.timeText.setTextColor(KandyApplication.getInstance()
                                .resolveColor(isVcfDownload ? R.color.timeline_activity_chat_bubble_timestamp_color_outgoing
                                        : R.color.timeline_activity_chat_bubble_timestamp_color_incoming));
                    }
                }
            }
            holder.progressLayout.setVisibility(View.INVISIBLE);
            holder.activeState.setVisibility(View.INVISIBLE);
            holder.activeState.progressWheel.reset();
            holder.activeState.animation.stop();
            holder.activeState.animation.selectDrawable(0);
        }
        holder.image.setVisibility(View.VISIBLE);
        holder.activeState.setVisibility(View.VISIBLE);
        holder.message = message;
        // Outgoing rows with nothing to download get the upload arrow; the animation is read again
        // because the background drawable changes.
        if (!message.isIncoming2() && !message.isDownloadRequired()) {
            holder.activeState.arrowImage.setBackgroundResource(R.anim.upload);
        } else {
            holder.activeState.arrowImage.setBackgroundResource(R.anim.download);
        }
        holder.activeState.animation = (AnimationDrawable) holder.activeState.arrowImage.getBackground();
        // Added on every bind; this holder removes itself when the transfer completes or fails.
        KandyApplication.getInstance().getImManager().addObserver(holder);
        final ImageDownloadViewHolder finalHolder = holder;
        // An outgoing row with nothing to download cancels a running upload. Without local data a
        // running transfer is cancelled; otherwise, when no network dialog is shown and both
        // storage permissions are held, the controls start animating and the download starts. With
        // local data the message's action starts.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ChatMessageItem item = finalHolder.message.getContent();
                if (!message.isIncoming2() && !message.isDownloadRequired()) {
                    LogManager.logger.debug("IMManager TimeLineAdapter.handleChatImageDownloadView(...) on click for incoming item");
                    handleCancelMediaTransfer(item, finalHolder.progressLayout);
                    return;
                }
                if (item.getData() == null) {
                    LogManager.logger.debug("TimeLineAdapter.handleChatImageDownloadView(...).new OnClickListener() {...}:onClickisIncoming= "
                            + message.isIncoming2());
                    if (KandyApplication.getInstance().getImManager().isTransferring(item.uuid)) {
                        handleCancelMediaTransfer(item, finalHolder.progressLayout);
                        return;
                    }
                    if (activity != null) {
                        if (activity instanceof BaseKandyActivity) {
                            LogManager.logger.debug("TimeLineAdapter.handleChatImageDownloadView(...).new OnClickListener() {...}:onClick ignore click event and show no internet connection");
                            if (!activity.showNoNetworkDialogIfNeeded()) {
                                if (PermissionUtils.checkPermissions(activity,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                                                "android.permission.READ_EXTERNAL_STORAGE"}, 5557)) {
                                    LogManager.logger.debug("TimeLineAdapter.handleChatImageDownloadView(...).new OnClickListener() {...}:onClick user have not downloaded the content yet start downloading ");
                                    finalHolder.activeState.setVisibility(View.VISIBLE);
                                    finalHolder.activeState.animation.start();
                                    KandyApplication.getInstance().getImManager().startDownload(item, finalHolder.message.getUserId(), null);
                                    return;
                                }
                                LogManager.logger.warn("TimeLineAdapter:onClick:  no permissionsandroid.permission.READ_EXTERNAL_STORAGE or android.permission.WRITE_EXTERNAL_STORAGE");
                            }
                        }
                    }
                } else {
                    finalHolder.message.startAction(activity);
                }
            }
        });
        // The download button is shown only for the two full audio types; its label is the file
        // size or the cancel text, set by updateDownloadButton.
        if (message.getType() != EventType.CHAT_INCOMING_AUDIO && message.getType() != EventType.CHAT_OUTGOING_AUDIO) {
            holder.downloadButton.setVisibility(View.GONE);
        } else {
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    ChatMessageItem item = finalHolder.message.getContent();
                    // Without data a permitted download starts and the label turns to cancel; with
                    // data the action runs and the label is refreshed.
                    if (item.getData() == null) {
                        if (PermissionUtils.checkPermissions(activity,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                                        "android.permission.READ_EXTERNAL_STORAGE"}, 5557)) {
                            KandyApplication.getInstance().getImManager().startDownload(item, finalHolder.message.getUserId(), null);
                            finalHolder.downloadButton.setText(R.string.timeline_action_cancel);
                            return;
                        }
                        LogManager.logger.warn("TimeLineAdapter:onClick:  no permissionsandroid.permission.READ_EXTERNAL_STORAGE or android.permission.WRITE_EXTERNAL_STORAGE");
                        return;
                    }
                    finalHolder.message.startAction(activity);
                    updateDownloadButton(finalHolder);
                }
            });
        }
        updateDownloadButton(holder);
        // Audio rows skip the picture. In a blocked session an incoming picture is decoded from
        // its local file instead of the message's thumbnail.
        if (holder.image != null && !isAudio) {
            getThumbnailBitmap(new ThumbnailSource() {
                @Override
                @Nullable
                public final Bitmap loadBitmap() {
                    if (session.isBlocked() && message.isIncoming2()) {
                        return loadLocalImage(message.getContent());
                    }
                    return message.getThumbnailBitmap();
                }

                @Override
                public final Bitmap getCachedBitmap() {
                    return message.getImageBitmap();
                }

                @Override
                public final void applyBitmap(@NonNull ImageView target, Bitmap bitmap) {
                    target.setImageBitmap(bitmap);
                }
            }, message, holder.image);
        }
        // Both progress views get the manager's percentage for this uuid.
        int percentage = KandyApplication.getInstance().getImManager().getProgress(UUID.fromString(message.getUuid()));
        holder.progressBar.setProgress(percentage);
        LogManager.logger.debug("TimeLineAdapter:handleChatImageDownloadView percentage=" + percentage);
        holder.activeState.progressWheel.setProgress(percentage);
        return result;
    }

    /**
     * Only incoming messages in a blocked session get a sender name. With colorizing on, each
     * sender id hash gets a color once; after a hue of 0.5 the next new sender gets hue 0.118,
     * that is 42.5 degrees, at saturation 0.5 and value 0.95.
     */
    private void setSenderNameColorFor(@NonNull SenderViewHolder holder, @NonNull ChatMessage message) {
        if (message.isIncoming2() && session.isBlocked()) {
            boolean colorize = FeatureConfig.getBoolean2("feature_show_colorized_sender_name_in_groupchat");
            int color = 0;
            if (colorize) {
                int hashCode = message.getUserId2().hashCode();
                color = nameColors.get(hashCode);
                if (color == 0) {
                    // step the hue by the golden ratio conjugate so that consecutive senders get distinct colors
                    nameHue = (float) (nameHue + 0.618033988749895);
                    nameHue %= 1.0F;
                    color = Color.HSVToColor(new float[]{nameHue * 360.0F, 0.5F, 0.95F});
                    nameColors.put(hashCode, color);
                }
            }
            if (holder.senderName != null) {
                // HSVToColor returns an opaque color, which is never 0, so 0 here means colorizing
                // is off and the name keeps its current color.
                int textColor = color == 0 ? holder.senderName.getCurrentTextColor() : color;
                holder.senderName.setTextColor(textColor);
                holder.senderName.setText(message.getDisplayName3());
                holder.senderName.setTypeface(getTypeface());
            }
        }
    }

    /**
     * Shows a message picture in a view. A cached bitmap is applied at once; otherwise the load
     * runs on the executor and the result is applied on the main thread. The source must not be
     * null when message and view are set.
     */
    private void getThumbnailBitmap(@Nullable final ThumbnailSource source, @Nullable final ChatMessage message,
                                    @Nullable final ImageView view) {
        if (message != null && view != null) {
            final Bitmap bitmap = source.getCachedBitmap();
            if (bitmap != null) {
                source.applyBitmap(view, bitmap);
                LogManager.logger.debug("TimeLineAdapter:getThumbnailBitmap: got thumbnail from cache");
                // The file write goes to the executor, so binding does not wait for it.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        storeThumbnail(message, bitmap);
                    }
                });
                return;
            }
            // The old picture is cleared only when the view has no tag yet; a recycled view keeps
            // its previous picture until the new load lands.
            if (view.getTag() == null) {
                view.setImageBitmap(null);
            }
            // load in the background; the tag tells whether the view still shows this message when done
            final String uuid = message.getUuid();
            view.setTag(uuid);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap thumbnail = source.loadBitmap();
                    if (thumbnail == null) {
                        LogManager.logger.debug("TimeLineAdapter:getThumbnailBitmap  using thumbnail placeholder");
                        thumbnail = message.getCorruptedFileBitmap();
                    }
                    final Bitmap loaded = thumbnail;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The uuid check drops a late result: if the view was rebound here for
                            // message B before A's load ended, its tag holds B's uuid and A's
                            // bitmap is not applied. A null uuid applies the result without the
                            // check.
                            if (loaded != null && (uuid == null || uuid.equals(view.getTag()))) {
                                source.applyBitmap(view, loaded);
                            }
                        }
                    });
                }
            });
            return;
        }
        LogManager.logger.error("TimeLineAdapter:getThumbnailBitmap: null parameter  event = " + message
                + " getThumbnailFunction = " + source + " imageView = " + view);
    }

    /**
     * A thumbnail is written to disk once and its path is kept in content.thumbNailUri. If the
     * file is missing, it is saved and the new path recorded. If it exists at the recorded path,
     * nothing is stored. If it exists at another path, only the path is updated.
     */
    void storeThumbnail(@NonNull ChatMessage message, @NonNull Bitmap thumbnail) {
        // Runs on the executor after a cached bitmap is applied. The thumbnail file is located
        // from the message uuid and the sender's user folder.
        ChatMessageItem content = message.getContent();
        String folder = ChatManager.getUserFolder(message.getUserId().getName());
        boolean updateDb;
        File thumbnailFile = ChatManager.getThumbnailFile(message.getUuid(), folder);
        if (!thumbnailFile.exists()) {
            LogManager.logger.debug("TimeLineAdapter:getThumbnailBitmap  saving thumbnail");
            content.thumbNailUri = ChatManager.saveThumbnail(message.getUuid(), thumbnail, folder);
            updateDb = true;
        } else if (thumbnailFile.getAbsolutePath().equals(content.thumbNailUri)) {
            updateDb = false;
        } else {
            LogManager.logger.debug("TimeLineAdapter:getThumbnailBitmap  thumbnail path update only");
            content.thumbNailUri = thumbnailFile.getAbsolutePath();
            updateDb = true;
        }
        // The image cache entry is written every time, keyed by the current thumbnail path.
        ChatManager.getImageCache().put(content.thumbNailUri, thumbnail);
        if (updateDb) {
            LogManager.logger.debug("TimeLineAdapter:getThumbnailBitmap  update thumbnail in DB");
            // The table is looked up again when the constructor found none; the cached message is
            // rewritten as JSON under the content uuid.
            if (database == null) {
                database = (EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);
            }
            database.updateCachedMessage(content.uuid.toString(), content.toJsonString());
        }
    }

    /**
     * The label is the cancel text while a transfer for the content uuid runs, and the formatted
     * media size otherwise.
     */
    private static void updateDownloadButton(@NonNull ImageDownloadViewHolder holder) {
        if (KandyApplication.getInstance().getImManager().isTransferring(holder.message.getContent().uuid)) {
            holder.downloadButton.setText(R.string.timeline_action_cancel);
            return;
        }
        holder.downloadButton.setText(KandyApplication.getInstance().formatFileSize(holder.message.getContent().mediaLength));
    }

    /**
     * Only incoming messages in a blocked session look up the sender name views, and both start
     * hidden; setAvatarVisibility shows them again for valid-user rows whose avatar is visible.
     */
    private void bindSenderName(@NonNull SenderViewHolder holder, @NonNull View view, @NonNull ChatMessage message) {
        if (message.isIncoming2() && session.isBlocked()) {
            holder.senderName = (TextView) view.findViewById(R.id.sender_name);
            senderNameView = holder.senderName;
            senderNameSeparator = view.findViewById(R.id.sender_name_separator);
            if (senderNameSeparator != null) {
                senderNameSeparator.setVisibility(View.GONE);
            }
            if (holder.senderName != null) {
                holder.senderName.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the chat layout by the ordinal of the message type, so the cases are tied to
     * EventType's declaration order and reordering that enum changes which layout a type gets.
     * Unlisted ordinals fall back to the outgoing or incoming chat entry by direction.
     */
    private static View inflateChatView(@NonNull ChatMessage message, @NonNull LayoutInflater inflater) {
        int ordinal = message.getType().ordinal();
        switch (ordinal) {
            case 60:
                return inflater.inflate(R.layout.chat_entry_invite, null);
            case 73:
                return inflater.inflate(R.layout.chat_entry_invite_by_call, null);
            default:
                switch (ordinal) {
                    case 34:
                    case 33:
                        return inflater.inflate(R.layout.chat_img_outgoing_item, null);
                    case 32:
                    case 31:
                        return inflater.inflate(R.layout.chat_img_incoming_item, null);
                    case 37:
                        return inflater.inflate(R.layout.chat_location_incoming_item, null);
                    case 38:
                        return inflater.inflate(R.layout.chat_location_outgoing_item, null);
                    default:
                        switch (ordinal) {
                            case 42:
                                return inflater.inflate(R.layout.chat_vcf_incoming, null);
                            case 43:
                                return inflater.inflate(R.layout.chat_vcf_outgoing, null);
                            default:
                                if (message.isOutgoing()) {
                                    return inflater.inflate(R.layout.chat_entry_outgoing, null);
                                }
                                return inflater.inflate(R.layout.chat_entry_incoming, null);
                        }
                }
        }
    }

    /**
     * Binds text, invite, image, video, location, contact card and sticker rows. A new view is
     * inflated by type, with the message's content layout swapped in when it names one; every bind
     * then sets text, pictures, SMS marks, status and avatar.
     */
    @Nullable
    private View getTextMessageView(@NonNull final ChatMessage message, @Nullable View view,
                                    @NonNull LayoutInflater inflater, int groupPosition) {
        View result;
        TextViewHolder holder;
        // Only a TextViewHolder tag is reused; any other view gets a newly built row.
        if (view != null && view.getTag() instanceof TextViewHolder) {
            if (!(view.getTag() instanceof TextViewHolder)) {
                if (view.getTag() instanceof ImageDownloadViewHolder) {
                    LogManager.logger.error("TimeLineAdapter:handleChatTextView this should not happen");
                    return getImageDownloadView(message, view, inflater, groupPosition);
                }
                LogManager.logger.error("TimeLineAdapter:handleChatTextView this should not happen 2");
                return view;
            }
            holder = (TextViewHolder) view.getTag();
            result = view;
        } else {
            holder = new TextViewHolder();
            boolean outgoing = message.isOutgoing();
            if (outgoing) {
                result = inflateChatView(message, inflater);
                holder.statusIndicator = (ImageView) result.findViewById(R.id.text_timeline_msg_status_indicator);
                holder.smsText = (TextView) result.findViewById(R.id.text_timeline_sms_text);
                // The alert button is looked up only while the failed-message alert flag is on, so
                // holders built with it off have none.
                if (FeatureConfig.getBoolean2("feature_sow_alert_button_for_faled_message")) {
                    holder.alertButton = (ImageView) result.findViewById(R.id.alert_btn);
                }
            } else {
                result = inflateChatView(message, inflater);
                // Incoming rows look up the SMS label only when the message was received by SMS.
                if (message.getStatusValue() == ChatMessage.MessageStatus.RECEIVED_BY_SMS.toInt()) {
                    holder.smsText = (TextView) result.findViewById(R.id.text_timeline_sms_text);
                }
            }
            int contentLayout = message.getLayoutResId();
            holder.messageView = result.findViewById(R.id.text_timeline_message);
            bindSenderName(holder, result, message);
            // A content layout replaces the default message view at the same index in its parent.
            if (contentLayout != -1) {
                ViewGroup container = (ViewGroup) holder.messageView.getParent();
                int index = container.indexOfChild(holder.messageView);
                container.removeView(holder.messageView);
                holder.messageView = inflater.inflate(contentLayout, container, false);
                if (message instanceof ChatVideoEvent) {
                    holder.videoIndicator = (ImageView) holder.messageView.findViewById(R.id.timeline_video_indicator_icon);
                    holder.videoDuration = (TextView) holder.messageView.findViewById(R.id.timeline_video_duration);
                }
                // Inside a message_wrapper the wrapper's own background is cleared; an outgoing
                // content view not inside one gets the outgoing bubble itself.
                if (container.getId() == R.id.message_wrapper) {
                    container.setBackgroundResource(0);
                }
                container.addView(holder.messageView, index);
                if (outgoing) {
                    View messageParent = (View) holder.messageView.getParent();
                    if (!(messageParent != null && messageParent.getId() == R.id.message_wrapper)) {
                        holder.messageView.setBackgroundResource(R.drawable.text_timeline_my_bubble_selector);
                    }
                }
            }
            holder.chatImage = (ImageView) result.findViewById(R.id.chat_image);
            // Video pictures get a 40 percent white drawn beneath them through DST_OVER; other
            // rows clear the filter. This runs only when the holder is built.
            if (message instanceof ChatVideoEvent) {
                int overlayColor = KandyApplication.getInstance().resolveColor(R.color.white_op40);
                holder.chatImage.setColorFilter(overlayColor, PorterDuff.Mode.DST_OVER);
            } else if (holder.chatImage != null) {
                holder.chatImage.setColorFilter(null);
            }
            holder.timeText = (TextView) result.findViewById(R.id.text_timeline_time);
            holder.statusIndicator = (ImageView) result.findViewById(R.id.text_timeline_msg_status_indicator);
            holder.avatar = (AvatarView) result.findViewById(R.id.timeline_avatar);
            result.setTag(holder);
        }
        setSenderNameColorFor(holder, message);
        ChatManager manager = KandyApplication.getInstance().getImManager();
        if (manager != null) {
            manager.trackMessage(message);
        } else {
            LogManager.logger.debug("TimeLineAdapter:handleChatTextView():Application.instance().getIMManager() is null");
        }
        if (session == null) {
            session = message.getBuddy();
        }
        // A message counts as text when it has no content or its media group is TEXT or INVITE;
        // image content makes it non-text.
        boolean isText = !(message.getContent() != null
                && message.getContent().getMimeTypeGroup() != ChatMessageItem.MediaType.TEXT
                && message.getContent().getMimeTypeGroup() != ChatMessageItem.MediaType.INVITE);
        if (isText && holder.messageView instanceof TextView) {
            if (message.getEventType() == EventType.INVITE) {
                holder.joinText = (TextView) result.findViewById(R.id.text_timeline_join);
                holder.infoText = (TextView) result.findViewById(R.id.text_timeline_info);
                TextView messageText = (TextView) holder.messageView;
                ChatInviteEvent invite = (ChatInviteEvent) message;
                messageText.setText(invite.getTitle());
                holder.joinText.setText(invite.createNumberSpan());
                holder.infoText.setText(invite.getRoomInfo());
                holder.joinText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
                holder.infoText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
                // Invite texts use the size stored under text_size in preferences, defaulting to
                // the configured message font size.
                int defaultSize = FeatureConfig.getInt("message_setting_font_size");
                int textSize = KandyApplication.getInstance().getPreferences().getInt("text_size", defaultSize);
                TextView joinText = holder.joinText;
                float size = textSize;
                joinText.setTextSize(size);
                holder.joinText.invalidate();
                holder.infoText.setTextSize(size);
                holder.infoText.invalidate();
                holder.joinText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        ((ChatInviteEvent) message).joinRoom();
                    }
                });
            } else if (message.getEventType() == EventType.INVITE_BY_CALL) {
                holder.infoText = (TextView) result.findViewById(R.id.text_timeline_message);
                holder.joinText = (TextView) result.findViewById(R.id.text_timeline_join);
                holder.messageImage = (ImageView) result.findViewById(R.id.image_timeline_message);
                holder.infoText.setText(String.format(activity.getString(R.string.text_timeline_group_call_by), message.getDisplayName()));
                // An expired invite by call is greyed out, and setItemClickListeners gets a null
                // event, which sets no new tap listener; otherwise tapping starts the invite's
                // action.
                if (message.getInviteStatus() == ChatInviteEvent.ValidityState.EXPIRED.toInt()) {
                    holder.joinText.setText(R.string.text_timeline_group_call_expired);
                    holder.joinText.setTextColor(ContextCompat.getColor(this.context, R.color.group_call_expired_invite));
                    holder.infoText.setTextColor(ContextCompat.getColor(this.context, R.color.group_call_expired_invite));
                    holder.messageImage.setColorFilter(ContextCompat.getColor(this.context, R.color.group_call_expired_invite_icon));
                    setItemClickListeners(result, null);
                } else {
                    holder.joinText.setText(R.string.text_timeline_group_call_join);
                    holder.infoText.setTextColor(ContextCompat.getColor(this.context, R.color.timeline_activity_chat_primary_text_color));
                    holder.joinText.setTextColor(ContextCompat.getColor(this.context,
                            R.color.timeline_activity_chat_secondary_text_color));
                    holder.messageImage.setColorFilter(ContextCompat.getColor(this.context, R.color.transparent));
                    setItemClickListeners(result, message);
                }
            } else {
                ((TextView) holder.messageView).setText(message.getLabel());
                // When a context menu is built on the text, its movement method switches to
                // arrow-key movement.
                holder.messageView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                        ((TextView) v).setMovementMethod(ArrowKeyMovementMethod.getInstance());
                    }
                });
            }
            ((TextView) holder.messageView).setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
            int defaultSize = FeatureConfig.getInt("message_setting_font_size");
            int textSize = KandyApplication.getInstance().getPreferences().getInt("text_size", defaultSize);
            ((TextView) holder.messageView).setTextSize(textSize);
            ((TextView) holder.messageView).invalidate();
        }
        // Non-text rows other than stickers show their picture center-cropped and start their
        // action on tap.
        if (!isText && holder.chatImage != null && message.getType() != EventType.CHAT_INCOMING_STICKER
                && message.getType() != EventType.CHAT_OUTGOING_STICKER) {
            getThumbnailBitmap(new ThumbnailSource() {
                @Override
                @Nullable
                public final Bitmap loadBitmap() {
                    return message.getThumbnailBitmap();
                }

                @Override
                public final Bitmap getCachedBitmap() {
                    return message.getImageBitmap();
                }

                @Override
                public final void applyBitmap(@NonNull ImageView target, Bitmap bitmap) {
                    target.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    target.setImageBitmap(bitmap);
                }
            }, message, holder.chatImage);
            setItemClickListeners((View) holder.chatImage, (BaseEvent) message);
        }
        String smsSuffix = "";
        // Incoming messages with service id EfringOut get the received-by-SMS suffix after the
        // time and the incoming SMS bubble.
        if (!message.isOutgoing() && message.getServiceId() == TServiceId.EfringOut) {
            smsSuffix = " " + KandyApplication.getInstance().getAppContext().getResources().getString(R.string.time_line_recived_by_sms);
            View messageWrapper = result.findViewById(R.id.message_wrapper);
            if (messageWrapper != null) {
                messageWrapper.setBackgroundResource(R.drawable.text_timeline_my_bubble_incoming_sms_selector);
            }
        }
        holder.timeText.setText(dateFormat.format(message.getTimestamp()) + smsSuffix);
        holder.timeText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
        View bubble;
        // The bubble is the nearest view, starting at the message view itself, with the wrapper id
        // for outgoing rows or the message_wrapper id for incoming ones, or null when none has it.
        if (message.isOutgoing()) {
            bubble = findParentWithId(holder.messageView, R.id.wrapper);
        } else {
            bubble = findParentWithId(holder.messageView, R.id.message_wrapper);
        }
        // Rows neither of that service nor sent or received by SMS get the normal time color and
        // no SMS label. The others get the SMS bubble and time color, and with the label flag on a
        // label chosen by status and delivery route; other statuses keep the label's old text.
        if (message.getServiceId() != TServiceId.EfringOut && message.getStatusValue() != ChatMessage.MessageStatus.SENT_BY_SMS.toInt()
                && message.getStatusValue() != ChatMessage.MessageStatus.RECEIVED_BY_SMS.toInt()) {
            holder.timeText.setTextColor(ContextCompat.getColor(this.context, R.color.history_list_item_date_color));
            if (holder.smsText != null) {
                holder.smsText.setVisibility(View.GONE);
            }
        } else {
            if (FeatureConfig.getBoolean2("feature_show_sentAsSMS_text_in_timeline")) {
                // For example, SENT_TO_SERVER over the SMS_RCS route reads as sent as RCS, over
                // SMS as sent as SMS, and over any other route as empty.
                if (message.getStatusValue() == ChatMessage.MessageStatus.SENT_TO_SERVER.toInt()) {
                    if (message.getDeliveryRoute() == MessagingType.SMS_RCS.toInt()) {
                        holder.smsText.setText(R.string.time_line_sent_as_rcs);
                    } else if (message.getDeliveryRoute() == MessagingType.SMS.toInt()) {
                        holder.smsText.setText(R.string.time_line_sent_as_sms);
                    } else {
                        holder.smsText.setText("");
                    }
                } else if (message.getStatusValue() == ChatMessage.MessageStatus.RECEIVED_BY_SMS.toInt()) {
                    if (message.getDeliveryRoute() == MessagingType.SMS_RCS.toInt()) {
                        holder.smsText.setText(R.string.time_line_received_as_rcs);
                    } else if (message.getDeliveryRoute() == MessagingType.SMS.toInt()) {
                        holder.smsText.setText(R.string.time_line_received_as_sms);
                    } else {
                        holder.smsText.setText("");
                    }
                } else if (message.getStatusValue() == ChatMessage.MessageStatus.SENT_BY_SMS.toInt()) {
                    if (message.getDeliveryRoute() == MessagingType.SMS.toInt()) {
                        holder.smsText.setText(R.string.time_line_sent_as_sms);
                    } else {
                        holder.smsText.setText("");
                    }
                }
                holder.smsText.setVisibility(View.VISIBLE);
                holder.smsText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
            }
            if (bubble != null) {
                bubble.setBackgroundResource(R.drawable.text_timeline_my_bubble_sms_selector);
            } else {
                holder.messageView.setBackgroundResource(R.drawable.text_timeline_my_bubble_sms_selector);
            }
            holder.timeText.setTextColor(ContextCompat.getColor(this.context, R.color.outgoing_message_sent_by_sms));
        }
        if (FeatureConfig.getBoolean2("feature_sow_alert_button_for_faled_message")) {
            // With the alert flag on, a failed or expired message that is not video, image,
            // contact card or location shows the alert button and hides the status icon; every
            // other message shows the status icon. A failed text shows the alert, a failed image
            // the icon.
            if (message.getStatusValue() != ChatMessage.MessageStatus.FAILED.toInt() && message.getStatusValue() != ChatMessage.MessageStatus.EXPIRED.toInt()
                    || message instanceof ChatVideoEvent || message instanceof ChatImageMessage || message instanceof ChatVcfEvent
                    || message instanceof ChatLocationEvent) {
                if (holder.statusIndicator != null) {
                    setStatusIconFor(holder.statusIndicator, message);
                }
                if (holder.alertButton != null) {
                    holder.alertButton.setVisibility(View.GONE);
                }
            } else {
                if (holder.alertButton != null) {
                    holder.alertButton.setVisibility(View.VISIBLE);
                    // The alert button calls showNoNetworkDialogIfNeeded and nothing else.
                    holder.alertButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activity != null) {
                                activity.showNoNetworkDialogIfNeeded();
                            }
                        }
                    });
                }
                if (holder.statusIndicator != null) {
                    holder.statusIndicator.setVisibility(View.GONE);
                }
            }
        } else {
            setStatusIconFor(holder.statusIndicator, message);
        }
        // Contact cards show the name and the first phone number in the preview color, and an
        // avatar that starts with the name only and gets the picture when the thumbnail arrives.
        // The card's own bind and tap are set only when the phone view exists.
        if (message.getContent() != null && message.getContent().getMimeTypeGroup() == ChatMessageItem.MediaType.VCF
                && message instanceof ChatVcfEvent) {
            int colorRes = message.getPreviewLines();
            holder.displayName = (TextView) result.findViewById(R.id.contact_name);
            if (holder.displayName != null) {
                holder.displayName.setText(((VcfMessageItem) message.getContent()).getContactName());
                holder.displayName.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
                holder.displayName.setTextColor(this.context.getResources().getColor(colorRes));
            } else {
                LogManager.logger.warn("TimeLineAdapter: textHolder.displayName is null : chat message item json: "
                        + message.getContent().toJson());
            }
            holder.contactAvatar = (AvatarView) result.findViewById(R.id.chat_contact_image);
            ChatVcfEvent vcfEvent = (ChatVcfEvent) message;
            final String contactName = ((VcfMessageItem) vcfEvent.getContent()).getContactName();
            if (holder.contactAvatar != null) {
                holder.contactAvatar.updateImageOrName(null, contactName);
            }
            getThumbnailBitmap(new ThumbnailSource() {
                @Override
                @Nullable
                public final Bitmap loadBitmap() {
                    return message.getThumbnailBitmap();
                }

                @Override
                public final Bitmap getCachedBitmap() {
                    return message.getImageBitmap();
                }

                @Override
                public final void applyBitmap(@NonNull ImageView target, @Nullable Bitmap bitmap) {
                    if (bitmap != null) {
                        ((AvatarView) target).updateImageOrName(bitmap, contactName);
                    }
                }
            }, message, holder.contactAvatar);
            holder.contactPhone = (TextView) result.findViewById(R.id.contact_phone);
            if (holder.contactPhone != null) {
                holder.contactPhone.setTextColor(this.context.getResources().getColor(colorRes));
                holder.contactPhone.setText(((VcfMessageItem) vcfEvent.getContent()).getFirstPhoneNumber());
                message.onBind(holder.messageView);
                setItemClickListeners(holder.messageView, vcfEvent);
            }
        }
        // Video marks are shown or hidden on every bind, since one TextViewHolder is reused across
        // message kinds.
        if (message instanceof ChatVideoEvent) {
            if (holder.videoIndicator != null) {
                holder.videoIndicator.setVisibility(View.VISIBLE);
            }
            if (holder.videoDuration != null) {
                long duration = message.getContent().getMediaDurationMs();
                holder.videoDuration.setText(ChatMessageItem.formatDuration(duration));
                holder.videoDuration.setVisibility(View.VISIBLE);
                holder.videoDuration.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
            }
        } else {
            if (holder.videoIndicator != null) {
                holder.videoIndicator.setVisibility(View.GONE);
            }
            if (holder.videoDuration != null) {
                holder.videoDuration.setVisibility(View.GONE);
            }
        }
        setAvatarVisibility(message, holder.avatar, result, groupPosition);
        return result;
    }

    /**
     * Walks up from the given view to the first view with the given id; null when there is none.
     */
    @NonNull
    private static View findParentWithId(@NonNull View view, int id) {
        // The view itself is checked first, so a view carrying the id is returned as it is.
        do {
            if (view.getId() == id) {
                return view;
            }
            view = (View) view.getParent();
        } while (view != null);
        return view;
    }

    /**
     * Decides whether a row's avatar shows and fills it. Without an avatar both dual-side avatars
     * are hidden. At position 0 or on a merged row it shows; otherwise it stays INVISIBLE when the
     * previous row has the same direction, sender and type, and shows when any of them differs.
     */
    private void setAvatarVisibility(@NonNull final TimelineEvent event, @Nullable AvatarView avatar,
                                     @NonNull View itemView, int groupPosition) {
        int senderVisibility = View.GONE;
        if (avatar == null) {
            View avatarIn = itemView.findViewById(R.id.buddy_avatar_in);
            View avatarOut = itemView.findViewById(R.id.buddy_avatar_out);
            if (avatarIn != null) {
                avatarIn.setVisibility(View.GONE);
            }
            if (avatarOut != null) {
                avatarOut.setVisibility(View.GONE);
            }
            return;
        }
        int direction = getDirection(event);
        if (event.isValidUser()) {
            avatar.setVisibility(View.GONE);
        }
        if (groupPosition > 0 && !event.isMerged()) {
            BaseEvent previous = timelineItems.get(groupPosition - 1);
            int previousDirection = getDirection(previous);
            boolean sameSender;
            // Senders are compared only for incoming valid-user rows; other rows count as the same
            // sender. Two unmerged incoming chats in a row leave the second avatar INVISIBLE; a
            // call after a chat shows it because the type differs.
            if (event.isValidUser() && direction == 1) {
                UserId previousSender = getEventSender(previous);
                UserId sender = getEventSender(event);
                sameSender = sender == null ? previousSender == null : sender.equals(previousSender);
            } else {
                sameSender = true;
            }
            if (previousDirection == direction && sameSender) {
                if (event.getEventType() == previous.getEventType()) {
                    avatar.setVisibility(View.INVISIBLE);
                } else {
                    avatar.setVisibility(View.VISIBLE);
                }
            } else {
                avatar.setVisibility(View.VISIBLE);
            }
            boolean showOutgoingAvatar = FeatureConfig.getBoolean2("feature_show_avatar_for_outgoing_chat");
            // Outgoing avatars are removed unless the config asks for them.
            if (2 == direction && !showOutgoingAvatar) {
                avatar.setVisibility(View.GONE);
            }
        } else {
            avatar.setVisibility(View.VISIBLE);
        }
        // Incoming valid-user avatars come from the bitmap cache keyed by sender name; a miss
        // loads on the executor, fills the cache and applies the image if the avatar's tag still
        // holds this event's uuid. Other incoming rows show the partner's default image and name.
        if (avatar.getVisibility() == View.VISIBLE) {
            if (direction == 1) {
                if (event.isValidUser()) {
                    final BitmapLruCache cache = ImageDownloader.getBitmapCache();
                    Bitmap bitmap = null;
                    if (event.getUserId2() != null) {
                        final String senderKey = event.getUserId2().getName();
                        bitmap = cache.get(senderKey);
                        if (bitmap == null) {
                            final AvatarView target = avatar;
                            final String eventUuid = event.getUuid();
                            target.setTag(eventUuid);
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    final Bitmap loaded = loadContactImage(event.getUserId2());
                                    if (loaded != null) {
                                        cache.put(senderKey, loaded);
                                    }
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (loaded != null && (eventUuid == null || eventUuid.equals(target.getTag()))) {
                                                target.updateImageOrName(loaded, event.getDisplayName3());
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            avatar.updateImageOrName(bitmap, event.getDisplayName3());
                        }
                    } else {
                        avatar.updateImageOrName(bitmap, event.getDisplayName3());
                    }
                } else {
                    avatar.updateImageOrName(defaultAvatar, session.getName());
                }
            }
            // Outgoing avatars show the cached own profile bitmap when there is one.
            if (direction == 2) {
                KandyApplication.getInstance();
                if (KandyApplication.getSharedConfig().getCachedProfileBitmap() != null) {
                    KandyApplication.getInstance();
                    avatar.setImageBitmap(KandyApplication.getSharedConfig().getCachedProfileBitmap());
                } else if (avatarRefreshTask == null) {
                    // With no own avatar yet, a single check is queued. If the avatar has appeared
                    // by the time it runs, the list is refreshed, which binds it; otherwise it is
                    // loaded, and the list is refreshed once it is there. The field is
                    // cleared first so a later bind can queue another check.
                    avatarRefreshTask = new Runnable() {
                        @Override
                        public void run() {
                            avatarRefreshTask = null;
                            if (KandyApplication.getSharedConfig().getCachedProfileBitmap() != null) {
                                notifyAdapterChanged();
                            } else {
                                // Loads the own thumbnail off the UI thread; a loaded one redraws.
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (context != null && KandyApplication.getSharedConfig().getUserProfileBitmap(context) != null) {
                                            notifyAdapterChanged();
                                        }
                                    }
                                });
                            }
                        }
                    };
                    KandyApplication.getInstance().getUiHandler().post(avatarRefreshTask);
                }
            }
        }
        // Taps open the sender's contact, or the row's buddy when it has no sender id, and do
        // nothing for rows that are not clickable.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (!event.isClickable()) {
                    return;
                }
                GsmContact contact;
                if (event.getUserId2() != null) {
                    UserId senderId = event.getUserId2();
                    contact = new GsmContact(senderId);
                } else {
                    contact = (GsmContact) event.getBuddy();
                }
                ContactsActionsHelper.openContact(contact, (Context) activity);
            }
        });
        // For valid-user rows the sender name and separator show only while the avatar is VISIBLE;
        // an INVISIBLE avatar hides them with GONE.
        if (event.isValidUser()) {
            if (avatar.getVisibility() == View.VISIBLE) {
                senderVisibility = View.VISIBLE;
            }
            View senderName = (TextView) itemView.findViewById(R.id.sender_name);
            View separator = itemView.findViewById(R.id.sender_name_separator);
            if (senderName != null) {
                senderName.setVisibility(senderVisibility);
            }
            if (separator != null) {
                separator.setVisibility(senderVisibility);
            }
        }
    }

    /**
     * Releases what the adapter set up during binding: manager observers, rows, the queued
     * own-avatar check and the typing timer.
     */
    public final void destroy() {
        ChatManager manager = KandyApplication.getInstance().getImManager();
        if (manager != null) {
            // The manager drops its observers, which include the transfer holders registered while
            // binding.
            manager.deleteObservers();
        }
        synchronized (timelineItems) {
            if (timelineItems != null) {
                timelineItems.clear();
            }
        }
        // Removing the queued check keeps it from redrawing after destroy.
        if (avatarRefreshTask != null) {
            KandyApplication.getInstance().getUiHandler().removeCallbacks(avatarRefreshTask);
        }
        avatarRefreshTask = null;
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
    }

    /**
     * Timeline events name their sender through getUserId2; other events fall back to getUserId.
     */
    private static UserId getEventSender(BaseEvent event) {
        if (event instanceof TimelineEvent) {
            return ((TimelineEvent) event).getUserId2();
        }
        return event.getUserId();
    }

    /**
     * 1 for incoming, 2 for outgoing, 0 for events without a direction.
     */
    private static int getDirection(BaseEvent event) {
        if (event instanceof ChatMessage) {
            if (((ChatMessage) event).isIncoming2()) {
                return 1;
            }
            return 2;
        }
        if (event instanceof CallEvent) {
            if (((CallEvent) event).isIncoming()) {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    /**
     * Blocking lookup of a user's picture; callers run it on the executor or in the constructor.
     * With profile sync on, the refreshed profile's image is decoded with its orientation, and a
     * read error is logged and gives null. A null result falls back to the address book's large
     * image for the user's contact id.
     */
    @Nullable
    static Bitmap loadContactImage(@NonNull UserId uid) {
        GsmContact contact = new GsmContact(uid);
        Bitmap bitmap;
        if (FeatureConfig.getBoolean2("feature_enable_profile_image_sync")) {
            UserProfile profile = contact.refreshFringRecord();
            if (profile != null && profile.getImageUri() != null) {
                try {
                    bitmap = ImageDownloader.decodeOrientedBitmap(KandyApplication.getInstance().getAppContext(), profile.getImageUri());
                } catch (IOException e) {
                    LogManager.logger.error("TimeLineAdaptergetContactImage: " + e.getLocalizedMessage());
                    bitmap = null;
                }
            } else {
                bitmap = null;
            }
        } else {
            bitmap = null;
        }
        if (bitmap == null) {
            IContactsLoader contactsLoader = new ExtensionsLoader().getContactsLoader();
            long contactId = ContactLookupHelper.getContactIdForUser(uid);
            bitmap = contactsLoader.loadContactLargeImage(KandyApplication.getInstance().contentResolver, contactId);
        }
        return bitmap;
    }

    /**
     * A -1 icon leaves the view as it is, so a recycled view may keep the icon and visibility of
     * its previous message.
     */
    private static void setStatusIconFor(@Nullable ImageView view, @NonNull ChatMessage message) {
        if (view != null) {
            int iconRes = message.getStatusIcon();
            if (iconRes != -1) {
                view.setVisibility(View.VISIBLE);
                view.setImageResource(iconRes);
            }
        }
    }

    /**
     * A null event sets no click listener and keeps any earlier one. The long-click listener
     * returns false, so a long press is not consumed and goes on to the view's default handling,
     * such as its context menu.
     */
    private void setItemClickListeners(@NonNull View view, @NonNull final BaseEvent event) {
        if (event != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    LogManager.logger.debug("TimeLineAdapter.setOnClickListner(...).new OnClickListener() {...}:onClick activate event");
                    event.startAction(activity);
                }
            });
        }
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View v) {
                return false;
            }
        });
    }

    /**
     * The missed-call arrow icon makes the text red; any other icon gives the duration color.
     */
    private static void setDurationColor(int directionRes, @NonNull TextView view) {
        if (directionRes == R.drawable.storyline_misscall_arrow) {
            view.setTextColor(KandyApplication.getInstance().getAppContext().getResources().getColor(R.color.red));
            return;
        }
        view.setTextColor(KandyApplication.getInstance().getAppContext().getResources().getColor(R.color.timeline_duration));
    }

    /**
     * Counts CallEvent rows under the list lock; the header uses the count to hide load-more in a
     * calls-only view with no calls.
     */
    private int countCallEvents() {
        synchronized (timelineItems) {
            int count = 0;
            for (BaseEvent item : timelineItems) {
                if (item instanceof CallEvent) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * The font is fetched once and then reused.
     */
    private Typeface getTypeface() {
        if (typeface == null) {
            typeface = KandyApplication.getInstance().getFont(R.string.font_base_normal);
        }
        return typeface;
    }

    /**
     * Registering the observer already kept unregisters it and registers it again.
     */
    @Override
    public final void registerDataSetObserver(DataSetObserver observer) {
        LogManager.logger.verbose("IMArrayAdapter:registerDataSetObserver currentDataSetObserver=" + dataSetObserver + ", observer=" + observer);
        if (dataSetObserver != null) {
            super.unregisterDataSetObserver(dataSetObserver);
        }
        super.registerDataSetObserver(observer);
        dataSetObserver = observer;
    }

    /**
     * Observers other than the kept one are ignored, since they were unregistered when they were
     * replaced.
     */
    @Override
    public final void unregisterDataSetObserver(DataSetObserver observer) {
        LogManager.logger.verbose("IMArrayAdapter:unregisterDataSetObserver currentDataSetObserver=" + dataSetObserver + ", observer="
                + observer);
        if (dataSetObserver == observer) {
            dataSetObserver = null;
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Negative or too large positions give null instead of throwing.
     */
    @Override
    @Nullable
    public final Object getGroup(int groupPosition) {
        Object group = null;
        if (groupPosition < 0) {
            return null;
        }
        synchronized (timelineItems) {
            if (timelineItems != null && timelineItems.size() > groupPosition) {
                group = timelineItems.get(groupPosition);
            }
            return group;
        }
    }

    @Override
    public final int getGroupCount() {
        synchronized (timelineItems) {
            return timelineItems == null ? 0 : timelineItems.size();
        }
    }

    /**
     * The view type is the type's int value, so the list only offers a recycled view that was
     * built for the same type.
     */
    @Override
    public final int getGroupType(int groupPosition) {
        return ((BaseEvent) getGroup(groupPosition)).getType().toInt();
    }

    /**
     * One more than the largest type value, so every value is a valid view type index: if the
     * largest were 5, the count would be 6.
     */
    @Override
    public final int getGroupTypeCount() {
        EventType[] types = EventType.values();
        int max = -1;
        for (EventType type : types) {
            max = Math.max(type.toInt(), max);
        }
        max++;
        return max;
    }

    /**
     * Removes the first equal row without notifying; the caller redraws.
     */
    public final void removeItem(Object item) {
        synchronized (timelineItems) {
            if (timelineItems != null) {
                timelineItems.remove(item);
            }
        }
    }

    /**
     * Drops the row of the deleted message with this uuid and redraws.
     */
    @Override
    public final void removeItem(String uuid) {
        boolean removed = false;
        synchronized (timelineItems) {
            // Walking from the end keeps the indices still to visit valid after a removal, and
            // every row with the uuid goes.
            for (int i = timelineItems.size() - 1; i >= 0; i--) {
                if (uuid != null && uuid.equals(timelineItems.get(i).getUuid())) {
                    timelineItems.remove(i);
                    removed = true;
                }
            }
        }
        if (removed) {
            notifyAdapterChanged();
        }
    }

    /**
     * Takes a finished upload for this conversation or the own user. A loaded row with the same
     * uuid gets the new content. Otherwise the stored event is fetched by uuid and added as the
     * newest row, unless a reload has already added it.
     */
    @Override
    public final synchronized void addItem(@NonNull String userName, @NonNull ChatMessageItem item) {
        if (timelineItems != null && (userName.equals(session.getUserId().getName()) || userName.equals(KandyApplication.getInstance().getOwnUserName()))) {
            // A reload under way may have read the row before its content was stored; this one
            // runs after it and reads the content.
            reloadFromStart(true, true);
            synchronized (timelineItems) {
                for (BaseEvent event : timelineItems) {
                    // Only rows at these three EventType ordinals are cast to ChatMessage and
                    // compared; the list is tied to that enum's declaration order.
                    switch (event.getEventType().ordinal()) {
                        case 11:
                        case 26:
                        case 27:
                            break;
                        default:
                            continue;
                    }
                    ChatMessage message = (ChatMessage) event;
                    String uuid = message.getUuid();
                    // A match takes the uploaded content and redraws, skipping the lookup below.
                    if (uuid.equals(item.uuid.toString())) {
                        LogManager.logger.debug("ChatMessage, IMArrayAdaptor:onIMUploadMediaDone, MATCHING ChatEvent found with UUID = "
                                + uuid + "  item" + item.contentName + " data:" + item.getData());
                        message.setContent(item);
                        notifyAdapterChanged();
                        return;
                    }
                }
                // No loaded row matches, so the stored event is read by uuid on the calling
                // thread.
                BaseEvent stored = EventsTable.getEventByUuid(item.uuid.toString());
                if (stored != null) {
                    ArrayList<BaseEvent> events = new ArrayList<>();
                    events.add(stored);
                    // the list reads the rows on the UI thread: they change there
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (timelineItems) {
                                for (BaseEvent row : timelineItems) {
                                    // A row with the same uuid already present, for example from
                                    // the reload queued above, makes the insert a no-op.
                                    if (stored.getUuid() != null && stored.getUuid().equals(row.getUuid())) {
                                        return;
                                    }
                                }
                                // the newest row goes right before the tail
                                int end = timelineItems.size();
                                if (end > 0 && timelineItems.get(end - 1).getEventType() == EventType.TIME_LINE_TAIL) {
                                    end--;
                                }
                                timelineItems.addAll(end, events);
                            }
                            notifyAdapterChanged();
                        }
                    });
                }
                return;
            }
        }
        LogManager.logger.info("TimeLineAdapter:onIMUploadMediaDone: item: " + item.getData() + "not relevant update, wrong user");
    }

    /**
     * Posts the notification to the activity's UI thread; nothing happens before setActivity or
     * once the activity is finishing.
     */
    public final void notifyAdapterChanged() {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    TimelineAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Redraws only when the change concerns this conversation's partner.
     */
    public final void onIMConversationChanged(@NonNull String userName) {
        if (timelineItems != null && userName.equals(session.getUserId().getName())) {
            notifyAdapterChanged();
        }
    }

    @Override
    public final void updateItemStatus(@Nullable String userName, @Nullable Set<String> uuids, int newStatus) {
        // A null user name applies the update to this conversation; a null or empty uuid set is
        // skipped.
        if (timelineItems != null && uuids != null && !uuids.isEmpty() && (userName == null || userName.equals(session.getUserId().getName()))) {
            int count = 0;
            synchronized (timelineItems) {
                for (BaseEvent event : timelineItems) {
                    // Same ordinal filter as in addItem, tied to the declaration order
                    // of EventType; only these rows are cast to ChatMessage.
                    switch (event.getEventType().ordinal()) {
                        case 11:
                        case 26:
                        case 27:
                            break;
                        default:
                            continue;
                    }
                    ChatMessage message = (ChatMessage) event;
                    String uuid = message.getUuid();
                    if (uuids.contains(uuid)) {
                        LogManager.logger.debug("TimeLineAdapter:onIMStatusChanged , MATCHING ChatEvent found with UUID = "
                                + uuid + " newStatus = " + newStatus);
                        // A READ message keeps its status, so later updates never change it.
                        if (message.getStatusValue() != ChatMessage.MessageStatus.READ.toInt()) {
                            message.setStatus(newStatus);
                        }
                        count++;
                    }
                }
                // These three statuses reload the conversation instead of redrawing the matched
                // rows; a FAILED update for one uuid queues a full reload from the start and
                // returns before the count is checked.
                if (newStatus == ChatMessage.MessageStatus.FAILED.toInt() || newStatus == ChatMessage.MessageStatus.EXPIRED.toInt()
                        || newStatus == ChatMessage.MessageStatus.SENT_TO_SERVER.toInt()) {
                    LogManager.logger.debug("TimeLineAdapter:onIMStatusChanged: reloadMessagesFromStartAndNotifyIfNeeded(true)  newStauts = "
                            + newStatus);
                    reloadFromStart(true, true);
                    return;
                }
            }
            if (count > 0) {
                LogManager.logger.debug("TimeLineAdapter:onIMStatusChanged count = " + count + ", NotifyDataSetChanged !!");
                notifyAdapterChanged();
                return;
            }
            LogManager.logger.debug("TimeLineAdapter:onIMStatusChanged no messages updated");
            return;
        }
        LogManager.logger.debug("TimeLineAdapter:onIMStatusChanged: skipped");
    }

    /**
     * Detaches every audio row from its views, iterating without the list lock.
     */
    public final void releaseAudioPlayers() {
        if (timelineItems != null) {
            for (BaseEvent event : timelineItems) {
                if (event instanceof ChatAudioEvent) {
                    ((ChatAudioEvent) event).unbindViews();
                }
            }
        }
    }

    /**
     * Synchronous like loadContactImage; restricted users keep their current default avatar.
     */
    public final void loadDefaultAvatar() {
        if (!session.getUserId().isRestricted()) {
            UserId uid = session.getUserId();
            session.getName();
            defaultAvatar = loadContactImage(uid);
        }
    }

    @Override
    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        LogManager.logger.info("TimeLineAdapter:notifyDataSetChanged: PERFORMANCE");
    }

    /**
     * Moves the paging cursor to the first row from index 2 on that is not a group management
     * event, raises the limit and queues a paging reload. Indices 0 and 1 are never used as the
     * cursor; with two rows or fewer the cursor stays as it was.
     */
    public final void loadMore() {
        int size = timelineItems.size();
        int index = 2;
        if (size > 2) {
            for (; index < timelineItems.size(); index++) {
                BaseEvent event = timelineItems.get(index);
                if (event == null || !(event instanceof GroupChatEvent) || !TServiceId.EfringGroupManagment.equals(((GroupChatEvent) event).getServiceId())) {
                    lastDateDisplayed = event.getTimestamp().getTime();
                    break;
                }
            }
        }
        maxLocalMessagesToShow += initialRecordLimit;
        // With event sync on, the fragment shows an update in progress, and when sync ends a full
        // refresh runs on the main thread. The paging reload below is queued either way.
        if (FeatureConfig.getBoolean2("featureEnable_sync_events")) {
            timelineFragment.setUpdating(true);
            KandyApplication.getInstance();
            KandyApplication.getSyncManager().syncEvents(session.getUserId(), lastDateDisplayed, new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (timelineFragment != null) {
                                timelineFragment.setUpdating(false);
                            }
                            refreshMessages();
                        }
                    });
                }
            });
        }
        reloadMessages(false, true, true);
    }

    /**
     * Sends read reports only when logged in, read reports are enabled and the network is
     * connected. It collects incoming messages that are not valid-user events, not READ and have a
     * uuid; a failing report is only printed.
     */
    static void markMessagesAsRead(ArrayList<BaseEvent> events) {
        KandyApplication.getInstance();
        if (KandyApplication.isLoggedIn() && FeatureConfig.getBoolean2("featureEnable_chat_read_report")) {
            NetworkState networkState = KandyApplication.getInstance().getNetworkState();
            if (networkState != null && networkState.isConnected()) {
                LogManager.logger.info("TimeLineAdapter:markMessagesAsRead");
                ArrayList<UUID> unread = new ArrayList<>();
                for (BaseEvent event : events) {
                    if (event instanceof ChatMessage) {
                        ChatMessage message = (ChatMessage) event;
                        if (!message.isValidUser() && message.isIncoming2() && message.getStatusValue() != ChatMessage.MessageStatus.READ.toInt() && message.getUuid() != null) {
                            unread.add(UUID.fromString(message.getUuid()));
                        }
                    }
                }
                if (!unread.isEmpty()) {
                    LogManager.logger.info("TimeLineAdapter:markMessagesAsRead count = " + unread.size());
                    try {
                        ChatManager.markAsRead(unread);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Asks for the room details of each call invite in the batch that is not yet expired. A room
     * the server no longer knows marks the invite expired in the table, and the list is refreshed.
     */
    static void refreshInviteStates(final TimelineAdapter adapter, ArrayList<BaseEvent> events) {
        for (final BaseEvent event : events) {
            if (event.getEventType() != EventType.INVITE_BY_CALL || event.getInviteStatus() == ChatInviteEvent.ValidityState.EXPIRED.toInt()) {
                continue;
            }
            String conferenceId = ((ChatInviteByCallEvent) event).getConferenceId();
            // An invite without a conference id is skipped; the others are still queried.
            if (conferenceId == null) {
                continue;
            }
            // One request per eligible invite; the first callback method only logs, and the second
            // receives a response code and message.
            com.ixroto.kandy.api.KandySdk.getServices().getConference().a(conferenceId, new com.ixroto.kandy.api.services.conference.RoomDetailsCallback() {
                @Override
                public final void a(com.ixroto.kandy.api.services.h.ConferenceDetailsInfo details) {
                    LogManager.logger.debug("TimeLineAdapter:checkInviteByCallEvents  onRequestSuceeded");
                }

                @Override
                public final void a(int responseCode, String errorMessage) {
                    LogManager.logger.debug("TimeLineAdapter:checkInviteByCallEvents  onRequestFailed err: " + errorMessage + " responseCode: " + responseCode);
                    // Only these two codes mark the invite EXPIRED in memory and in the events table. The list is then
                    // refreshed on the recent activity's UI thread, since adapters must change there.
                    if (responseCode == 14002 || responseCode == 14004) {
                        event.setInviteStatus(ChatInviteEvent.ValidityState.EXPIRED.toInt());
                        ((EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable)).updateInviteStatus(event.getUuid(), ChatInviteEvent.ValidityState.EXPIRED.toInt());
                        KandyApplication.getInstance().getRecentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Only a running transfer is cancelled and its view hidden; otherwise nothing happens.
     */
    static void handleCancelMediaTransfer(ChatMessageItem item, View view) {
        LogManager.logger.debug("TimeLineAdapter:handleCancelMediaTransfer");
        if (KandyApplication.getInstance().getImManager().isTransferring(item.uuid)) {
            KandyApplication.getInstance().getImManager().cancelTransfer(item);
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Decodes the item's local file; a null item, a null file or an undecodable file gives null.
     * Percent escapes are decoded before the path is taken, so the decoder gets a plain file path.
     */
    static Bitmap loadLocalImage(ChatMessageItem item) {
        if (item == null) {
            return null;
        }
        if (item.localFile == null) {
            return null;
        }
        return BitmapFactory.decodeFile(Uri.parse(Uri.decode(item.localFile.toString())).getEncodedPath());
    }

    /**
     * Every group and child reports id 1 and hasStableIds returns false, so the list does not rely
     * on these ids.
     */
    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        return 1L;
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return 1L;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * getCachedBitmap and applyBitmap run on the main thread; loadBitmap runs on the executor and
     * may return null, in which case the corrupted-file placeholder is used.
     */
    interface ThumbnailSource {
        @Nullable
        Bitmap loadBitmap();

        void applyBitmap(ImageView view, Bitmap bitmap);

        Bitmap getCachedBitmap();
    }

    /**
     * Holder of a file row and an observer of transfer states; fileMessage is set on each bind and
     * decides which updates apply.
     */
    public static final class FileViewHolder extends SenderViewHolder implements Observer {
        public View timelineLayout;
        public AvatarView avatar;
        public ImageView fileTypeImage;
        public TextView fileNameText;
        public TextView fileTypeText;
        public TextView fileSizeText;
        public TextView timeText;
        public ImageView statusIndicator;
        public ImageView downloadImage;
        public ChatFileMessage fileMessage;
        public DownloadState downloadState = new DownloadState();

        @Override
        public final void update(Observable observable, Object data) {
            MediaTransferState state;
            try {
                state = (MediaTransferState) data;
            } catch (Exception e) {
                LogManager.logger.error(":update" + e.getStackTrace().toString());
                return;
            }
            // States for other uuids and null states are ignored.
            if (!(state != null && fileMessage.getUuid().equals(state.getUuid().toString()))) {
                return;
            }
            final boolean completed = state.isCompleted();
            final boolean failed = state.isFailed();
            final int progress = KandyApplication.getInstance().getImManager().getProgress(UUID.fromString(fileMessage.getUuid()));
            LogManager.logger.debug("IMManager TimeLineAdapter.handleChatFileView(...) uuid=" + fileMessage.getUuid() + " progress=" + progress);
            // Completion or failure removes this holder from the manager's observers before the UI
            // change is posted.
            if (completed || failed) {
                KandyApplication.getInstance().getImManager().deleteObserver(this);
            }
            KandyApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // A completed transfer only logs; a failed one resets the wheel and arrow to
                    // frame 0; a running one sets the wheel to the percentage and runs the arrow
                    // animation.
                    if (completed) {
                        if (FileViewHolder.this.fileMessage.getContent().getData() != null) {
                            LogManager.logger.debug("TimeLineAdapter.handleChatImageDownloadView(...).new TimeLineImageDownloadViewHolder() {...}.update(...).new Runnable() {...}:run activate event uuid="
                                    + FileViewHolder.this.fileMessage.getUuid() + " data=" + FileViewHolder.this.fileMessage.getContent().getData());
                        }
                    } else {
                        if (failed) {
                            FileViewHolder.this.downloadState.progressWheel.reset();
                            FileViewHolder.this.downloadState.animation.stop();
                            FileViewHolder.this.downloadState.animation.selectDrawable(0);
                            return;
                        }
                        LogManager.logger.debug("TimeLineAdapter:handleChatImageDownloadView percentage=" + progress);
                        FileViewHolder.this.downloadState.progressWheel.setProgress(progress);
                        FileViewHolder.this.downloadState.animation.start();
                    }
                }
            });
        }
    }

    /**
     * Views of a full audio row, filled by getAudioView.
     */
    public static final class AudioViewHolder extends SenderViewHolder {
        public ImageView playImage;
        public SeekBar seekBar;
        public TextView timeText;
        public Chronometer playTime;
        public ImageView statusIndicator;
        public LinearLayout playLayout;
        public AvatarView avatar;
        public VuMeterView vuMeter;
        public ImageView envelope;
    }

    /**
     * Views of a call or date row. Which fields are set depends on the design flags when the
     * holder was built; the rest stay null.
     */
    public static final class EventViewHolder extends SenderViewHolder {
        public View dateLayout;
        public TextView dateText;
        public TextView monthText;
        public ImageView eventImage;
        public View eventInfoLayout;
        public View eventLayout;
        public TextView eventTimeText;
        public ImageView eventDirection;
        public TextView eventTypeText;
        public TextView forwardedFromText;
        public View durationLayout;
        public TextView durationText;
        public AvatarView buddyAvatar;
        public View groupEventLayout;
        public TextView participantsText;
        public TextView groupEventTimeText;
        public ImageView groupEventDirection;
        public TextView groupEventTypeText;
        public TextView groupDurationText;
        public ImageView groupOpenImage;
    }

    /**
     * Controls of one transfer: layout, arrow animation and progress wheel. setVisibility needs
     * layout set.
     */
    public static final class DownloadState {
        public RelativeLayout layout;
        public ImageView arrowImage;
        public AnimationDrawable animation;
        public ProgressWheel progressWheel;

        public final void setVisibility(int visibility) {
            layout.setVisibility(visibility);
        }
    }

    /**
     * Keeps both side contents of a contact card; each bind picks one by direction.
     */
    public static final class VcfViewHolder extends ImageDownloadViewHolder {
        View leftContent;
        View rightContent;
    }

    /**
     * Holder of a row with transfer controls and an observer of transfer states. leftState and
     * rightState belong to the two sides; activeState starts as a separate empty state and points
     * to one side after the first bind.
     */
    public static class ImageDownloadViewHolder extends SenderViewHolder implements Observer {
        public ImageView image;
        public RoundedImageView leftImage;
        public RoundedImageView rightImage;
        public TextView timeText;
        public ProgressBar progressBar;
        public Button downloadButton;
        public ChatMessage message;
        public TextView contactName;
        public Chronometer playTime;
        public SeekBar seekBar;
        public LinearLayout progressLayout;
        public AvatarView avatar;
        @NonNull
        public DownloadState leftState = new DownloadState();
        @NonNull
        public DownloadState rightState = new DownloadState();
        @NonNull
        public DownloadState activeState = new DownloadState();

        @Override
        public void update(Observable observable, Object data) {
            MediaTransferState state;
            try {
                state = (MediaTransferState) data;
            } catch (Exception e) {
                LogManager.logger.error(":update" + e.getStackTrace().toString());
                return;
            }
            if (!(state != null && message.getUuid().equals(state.getUuid().toString()))) {
                return;
            }
            final boolean completed = state.isCompleted();
            final boolean failed = state.isFailed();
            final int progress = KandyApplication.getInstance().getImManager().getProgress(UUID.fromString(message.getUuid()));
            LogManager.logger.debug("IMManager TimeLineAdapter.handleChatImageDownloadView(...) uuid=" + message.getUuid() + " progress="
                    + progress);
            // Completion or failure ends observing.
            if (completed || failed) {
                KandyApplication.getInstance().getImManager().deleteObserver(this);
            }
            KandyApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // Same handling as the file holder: completion only logs, failure resets the
                    // active controls, and progress updates the wheel and runs the arrow.
                    if (completed) {
                        if (ImageDownloadViewHolder.this.message.getContent().getData() != null) {
                            LogManager.logger.debug("TimeLineAdapter.handleChatImageDownloadView(...).new TimeLineImageDownloadViewHolder() {...}.update(...).new Runnable() {...}:run activate event uuid="
                                    + ImageDownloadViewHolder.this.message.getUuid() + " data=" + ImageDownloadViewHolder.this.message.getContent().getData());
                        }
                    } else {
                        if (failed) {
                            ImageDownloadViewHolder.this.activeState.progressWheel.reset();
                            ImageDownloadViewHolder.this.activeState.animation.stop();
                            ImageDownloadViewHolder.this.activeState.animation.selectDrawable(0);
                            return;
                        }
                        LogManager.logger.debug("TimeLineAdapter:handleChatImageDownloadView percentage=" + progress);
                        ImageDownloadViewHolder.this.activeState.progressWheel.setProgress(progress);
                        ImageDownloadViewHolder.this.activeState.animation.start();
                    }
                }
            });
        }
    }

    /**
     * Views of a text-like row; many are set only for some message kinds and stay null otherwise.
     */
    public static final class TextViewHolder extends SenderViewHolder {
        public View messageView;
        public ImageView chatImage;
        public TextView timeText;
        public ImageView statusIndicator;
        public TextView displayName;
        public TextView smsText;
        public ImageView videoIndicator;
        public TextView videoDuration;
        public AvatarView contactAvatar;
        public TextView contactPhone;
        public ImageView alertButton;
        public AvatarView avatar;
        public TextView joinText;
        public TextView infoText;
        public ImageView messageImage;
    }

    /**
     * Base of the holders; senderName is set only on the blocked-session incoming paths.
     */
    public static class SenderViewHolder {
        public TextView senderName;
    }

    /**
     * Which event kinds the timeline shows; toInt gives 0, 1 and 2 in declaration order.
     */
    public enum TimelineFilter {
        CHATS_ONLY(0),
        ALL(1),
        CALLS_ONLY(2);

        int mValue;

        TimelineFilter(int mValue) {
            this.mValue = mValue;
        }

        public final int toInt() {
            return mValue;
        }
    }
}
