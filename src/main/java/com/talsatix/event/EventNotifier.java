/*
 * Keeps the app's list of live events, stores incoming ones in the events table, tells registered
 * listeners about new events, and turns the list into up to three system notifications: one for
 * chats, one for calls and one for everything else. Events come in through addEvent,
 * registerNewEvents or restoreEvents and leave through unregisterEvent or removeMatchingEvents.
 * Each change rebuilds the affected notification from the shared events list and the single shared
 * NotificationData. Taps and action buttons come back as CLICK_ACTION broadcasts whose EventIndex
 * extra holds either a list position or one of the negative EVENT_ codes, and
 * handleNotificationClicked turns that into an activity to start. onScreenHidden has to run first,
 * since it sets the notification manager, the channels and eventStore.
 */
package com.talsatix.event;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.talsatix.KeyedRegistry;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.RingtonePlayer;
import com.talsatix.UserId;
import com.talsatix.comm.answer.CallException;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.log.LogManager;
import com.talsatix.ui.HistoryCallsActivity;
import com.talsatix.ui.HistoryLogsActivity;
import com.talsatix.ui.eventlog.EventLogAdapter;
import com.tortanor.event.NotificationReceiver;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.BuddyListActivity;
import com.tortanor.ui.SplashActivity;
import com.tortanor.ui.TimeLineActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

/**
 * Listeners live in KeyedRegistry. notifyNewEventListeners reads its keys and asks
 * getListener(listener).test(event) which events each listener receives.
 */
public class EventNotifier extends KeyedRegistry<EventNotifier.EventListener> {

    // Incoming events intended to be amalgamate into a notification
    @NonNull
    private ArrayList<BaseEvent> events = new ArrayList<BaseEvent>();

    /**
     * Both action strings are built in the static initializer from the application id, so
     * KandyApplication and its settings manager must exist before this class is first loaded.
     */
    public static final String CLICK_ACTION  = KandyApplication.getInstance().getSettingsManagerInstance().getApplicationId() + ".event.action.CLICKED";
    /**
     * Broadcast used as the delete intent of every notification that is not ongoing, sent with
     * request code 0.
     */
    public static final String CLEAR_ACTION  = KandyApplication.getInstance().getSettingsManagerInstance().getApplicationId()+ ".event.action.CLEARED";

    // Event that takes precedence in the system notification
    @Nullable
    private BaseEvent topPriorityEvent;

    /**
     * Removes all three notifications. notificationData is only created inside updateNotification,
     * so a non-null value marks that notifications were built at least once.
     */
    @Override
    public synchronized final void onScreenShown() {
        super.onScreenShown();
        if(notificationData != null) {
            notificationManager.cancel(CHAT_NOTIFICATION_ID);
            notificationManager.cancel(CALL_NOTIFICATION_ID);
            notificationManager.cancel(SYSTEM_NOTIFICATION_ID);
        }
    }

    // Generated notification settings
    private static final int CHAT_NOTIFICATION_ID = 100;
    /**
     * The three ids are also the keys clearNotificationFor matches on. The chat id maps to
     * CHAT_INCOMING events and the call id to missed calls; any other id, including the -1 used
     * for other event types, clears nothing.
     */
    private static final int CALL_NOTIFICATION_ID = 101;
    private static final int SYSTEM_NOTIFICATION_ID = 102;

    // Layout id of the event that takes top priority
    private static final int FRING_RUNNING_ID = 100;

    /**
     * These negative codes share the EventIndex extra with real list positions, which are never
     * negative. That lets handleNotificationClicked test for each code before it treats the value
     * as an index.
     */
    private static final int EVENT_MAIN_SCREEN = -1;
    private static final int EVENT_ALL_EVENTS = -2;
    private static final int EVENT_TOP_PRIORITY = -3;
    private static final int EVENT_CHAT_CONVERSATIONS = -5;
    private static final int EVENT_ALL_CALLS = -6;
    /**
     * The call and chat action codes come from the per-contact buttons built by
     * createActionIntent. The two screen-share codes come from the buttons
     * convertToRealNotification adds for SCREEN_SHARE events.
     */
    private static final int EVENT_CALL_ACTION_ID = -7;
    private static final int EVENT_CHAT_ACTION_ID = -8;
    private static final int EVENT_SHOW_SCREEN_SHARE = -9;
    private static final int EVENT_END_SHARE_SCREEN = -10;

    /**
     * Obtained in onScreenHidden, and dereferenced by every updateNotification call.
     */
    private NotificationManager notificationManager;
    /**
     * One instance serves the chat, call and system notifications alike. updateNotification resets
     * only priority, both actions, tag and sound before each build, so any other field a path
     * doesn't set (title, icons, intents) keeps the previous build's value.
     */
    private NotificationData notificationData;

    //API level 26 support
    private static final String CALL_NOTIFICATION_CHANNEL_ID = "call_channel";
    /**
     * The call and other channel ids are fixed. The chat id is only a prefix, which chatChannel
     * extends with the current tone and vibration choice.
     */
    private static final String CHAT_NOTIFICATION_CHANNEL_ID = "chat_channel";
    private static final String OTHER_NOTIFICATION_CHANNEL_ID = "other_channel";

    /**
     * Assigned only in onScreenHidden. restoreEvents, registerNewEvents and addEvent dereference
     * it, so they must not run before that.
     */
    @Nullable
    protected EventsTable eventStore;

    /**
     * Created in onScreenHidden; its intent answers an EVENT_MAIN_SCREEN tap.
     */
    private FringRunningNotification mainIntentProvider;

    /**
     * LED timing in milliseconds for setLights, 500 on and 500 off, used only when the
     * featureShow_ledNotification flag is on.
     */
    private static int ledOffMs = 500;

    private static int ledOnMs = 500;

    /**
     * Sets up everything the notification code needs, then builds all three notifications from the
     * current list. Channels are made only on API 26 and later; making a channel with an id that
     * already exists updates it rather than adding another, so repeated calls don't multiply
     * channels.
     */
    @Override
    public synchronized final void onScreenHidden() {
        super.onScreenHidden();
        notificationManager = (NotificationManager) KandyApplication.getInstance().getAppContext().getSystemService(
                Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    CALL_NOTIFICATION_CHANNEL_ID, KandyApplication.getInstance().getStringResource
                    (R.string.badge_call_channel_name), NotificationManager.IMPORTANCE_HIGH);
            mChannel.setLightColor(Color.CYAN);
            mChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(mChannel);

            // The chat channel goes through chatChannel so its id matches the current tone and
            // vibration settings; the returned id isn't needed here.
            chatChannel();

            mChannel = new NotificationChannel(
                    OTHER_NOTIFICATION_CHANNEL_ID, KandyApplication.getInstance().getStringResource
                    (R.string.badge_other_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setLightColor(Color.WHITE);
            mChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        mainIntentProvider = new FringRunningNotification();
        eventStore = (EventsTable)KandyApplication.getInstance().getDataBase().getTable(EventsTable.TABLE_KEY);
        // Events listed before this point, for example by addEvent, appear in the notifications
        // now.
        refreshNotifications();
    }

    /**
     * Makes the chat channel of the message tone and vibration chosen now, and returns its id. Android
     * keeps a channel's sound and vibration once it is made, so each choice has its own channel (its
     * id names the choice), and the chat channels of earlier choices are deleted.
     */
    private String chatChannel() {
        // With message tones off the tone is null and the id ends in the text null. For example,
        // vibration on and tone off gives "chat_channel null true".
        Uri tone = KandyApplication.getInstance().getFringersManager().getChatBeep() ? RingtonePlayer.getInstance().getRingtoneUri() : null;
        boolean vibrate = KandyApplication.getInstance().getFringersManager().getChatVibrate();
        String id = CHAT_NOTIFICATION_CHANNEL_ID + " " + tone + " " + vibrate;
        // This runs on every chat build, so a change to tone or vibration takes effect at the next
        // chat notification, and the channel for the old choice is removed.
        for (NotificationChannel old : notificationManager.getNotificationChannels()) {
            if (old.getId().startsWith(CHAT_NOTIFICATION_CHANNEL_ID) && !old.getId().equals(id)) {
                notificationManager.deleteNotificationChannel(old.getId());
            }
        }
        NotificationChannel mChannel = new NotificationChannel(
                id, KandyApplication.getInstance().getStringResource
                (R.string.badge_chat_channel_name), NotificationManager.IMPORTANCE_HIGH);
        mChannel.setLightColor(Color.MAGENTA);
        mChannel.setShowBadge(true);
        // A null sound makes the channel silent.
        mChannel.setSound(tone, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        mChannel.enableVibration(vibrate);
        notificationManager.createNotificationChannel(mChannel);
        return id;
    }

    /**
     * Reread events data from the db
     */
    public synchronized void restoreEvents() {
        // Events already in the list, compared with equals, are skipped, so a repeated call
        // doesn't duplicate them. Each call also rebuilds all three notifications.
        LogManager.logger.verbose("EventsAdapter:restoreEvents");
        for (BaseEvent event : eventStore.loadNewEvents()) {
            LogManager.logger.verbose("EventsAdapter:restoreNotifications NewNotification=" + event);
            if(!this.events.contains(event))
                this.events.add(event);
        }

        logEvents();
        refreshNotifications();
    }

    /**
     * Batch form of storing: writes new incoming events to the database, then tells listeners
     * about the whole batch on the UI thread.
     */
    public final synchronized void registerNewEvents(@NonNull final ArrayList<? extends BaseEvent> eventList) {

        final SQLiteDatabase db = KandyApplication.getInstance().getDataBase().getWritableDatabase();

        // All inserts of the batch share one database transaction.
        db.beginTransaction();

        for (BaseEvent event: eventList){

            // Only incoming events are written, and only when their uuid isn't stored yet. An
            // event with a null uuid is always inserted.
            if(event.isIncoming()) {
                if (event.getUuid() != null && (eventStore.isMessageAlreadyInDB(event.getUuid()))) {
                    LogManager.logger.debug("EventsAdapter:registerNewEvents() message already exists in DB. " +
                            "WILL NOT UPDATE DB event: " + event.getLabel() + " uuid: " + event.getUuid());
                } else {
                    // Stored as unread and needs to be pushed to a notification
                    LogManager.logger.debug("EventsAdapter:registerNewEvents() save event in DB. event: " + event.getLabel() + " uuid: " +event.getUuid());
                    eventStore.insertRow(db,event);
                }
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        // Unlike addEvent, nothing here joins the events list or touches notifications. eventsCopy
        // is the same list object, not a copy, so listeners see whatever the list holds when the
        // posted task runs, including duplicates and events that were not stored.
        final ArrayList<? extends BaseEvent> eventsCopy = eventList;

        // Listeners are called later on the UI thread, after this method has returned and released
        // its lock.
        KandyApplication.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                notifyNewEventListeners(eventsCopy);
            }
        });
    }

    /**
     * Stores, lists and announces one event. It returns false and does nothing else when an
     * incoming event's uuid is already stored. Otherwise it stores incoming events, adds notified
     * ones to the list and their notification, tells listeners synchronously with a one-element
     * list, and returns true.
     */
    public synchronized final boolean wrapListener(@NonNull final BaseEvent event) {

        if(event.isIncoming()) {
            if (event.getUuid() != null && (eventStore.isMessageAlreadyInDB(event.getUuid()))) {
                LogManager.logger.debug("EventsAdapter:registerNewEvent() message already exists in DB.  WILL NOT UPDATE DB event: " + event.getLabel() + " uuid: " + event.getUuid());
                return false;
            } else {
                // Stored as unread and needs to be pushed to a notification
                LogManager.logger.debug("EventsAdapter:registerNewEvent() save event in DB. event: " + event.getLabel() + " uuid: " + event.getUuid());
                event.store(eventStore);
            }
        }
        if(event.isNotified()) {
            // Is it top priority?
            if ((event.getLayoutRes()) == FRING_RUNNING_ID) {
                // A later matching event replaces an earlier one, so only one top-priority event
                // is kept.
                topPriorityEvent = event;
            }
            addEventToList(event);
        }

        final BaseEvent theEvent = event;
        // Anonymous ArrayList subclass whose initializer block adds just this event.
        ArrayList<BaseEvent> localList = new ArrayList<BaseEvent>() {{
            add(theEvent);
        }};
        notifyNewEventListeners(localList);

        return true;
    }

    /**
     * Not synchronized itself. wrapListener calls it while holding the object lock, while the task
     * posted by registerNewEvents calls it on the UI thread without that lock.
     */
    public final void notifyNewEventListeners(@NonNull final ArrayList<? extends BaseEvent> eventList) {
        final HashMap<EventListener, ArrayList<BaseEvent>> lines = new HashMap<>();
        // Each listener gets the events for which getListener(listener).test returns true,
        // possibly none.
        for (final EventListener listener : keys) {
            ArrayList<BaseEvent> list;
            // If a listener appears more than once in keys, its matches from each pass collect in
            // one list and it is still called only once.
            if(lines.containsKey(listener)) {
                list = lines.get(listener);
            } else {
                list = new ArrayList<BaseEvent>();
            }

            for (final BaseEvent event : eventList) {
                if(getListener(listener).test(event)) {
                    list.add(event);
                }
            }
            lines.put(listener, list);
        }

        // Notify the listners of events that match their filters
        for (final EventListener listener : lines.keySet()) {
            // Listeners are called in HashMap order, not registration order, and each one is
            // called even with an empty list.
            listener.onNewEvent(this, lines.get(listener));
        }
    }

    // Stores event into Database and updates notification bar if needed
    public final synchronized void addEvent(@NonNull final BaseEvent event) {
        // The result of wrapListener, false for an already stored duplicate, is dropped here.
        wrapListener(event);
    }

    /**
     * The list's own lock is taken besides the object lock. updateNotificationFor rebuilds only
     * the notification of this event's kind.
     */
    private synchronized void addEventToList(final BaseEvent event ){
        synchronized (events) {
            events.add(event);
            updateNotificationFor(event);
        }
    }

    /**
     * Reverses addEvent. It marks an incoming event read in the store, logging and carrying on if
     * that fails, then drops a notified event from the list and rebuilds its kind's notification.
     * Removal uses equals, so an equal but distinct instance also removes the listed one.
     */
    public final synchronized void unregisterEvent(@NonNull final BaseEvent event) {
        if(event.isIncoming()) {
            event.setUnreadFlag(false);
            try {
                event.update();
            } catch (Exception e1) {
                e1.printStackTrace();
                LogManager.logger.error("EventsAdapter:unregisterOldNotification Error updating the DB. " + e1.toString());
            }
        }
        if(event.isNotified()) {
            if ((event.getLayoutRes()) == FRING_RUNNING_ID) {
                // Cleared for any event with that layout, even one that isn't the current
                // top-priority event.
                topPriorityEvent = null;
            }
            events.remove(event);
            updateNotificationFor(event);
        }
    }

    /**
     * Only tells listeners; neither the list nor the notifications change.
     */
    public final synchronized void notifyEventsDeleted() {
        for (final EventListener listener : keys) {
            listener.onEventDeleted(this);
        }
    }

    /**
     * Matching events are collected first and removed after the loop, because removing from an
     * ArrayList while iterating it with for-each throws ConcurrentModificationException. Incoming
     * matches are also marked read in the store, with failures logged.
     */
    public final synchronized void removeMatchingEvents(@NonNull final EventFilter filter){
        final ArrayList<BaseEvent> deleteList = new ArrayList<BaseEvent>();
        for(final BaseEvent event : events) {
            if(filter.matches(event)) {
                deleteList.add(event);
                if (event.isIncoming()) {
                    event.setUnreadFlag(false);
                    try {
                        event.update();
                    } catch (Exception e) {
                        LogManager.logger.error("EventsAdapter:readEvents error while updating event(" + event + "). " + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
        // All three notifications are rebuilt, but only when something matched.
        if(deleteList.size() > 0){
            events.removeAll(deleteList);
            refreshNotifications();
        }
    }

    /**
     * Runs in the order chat, call, system. Each call rewrites the shared notificationData before
     * posting its own notification.
     */
    private void refreshNotifications() {
        //create notification for each NotificationType
        updateNotification(NotificationType.CHAT);
        updateNotification(NotificationType.CALL);
        updateNotification(NotificationType.SYSTEM);
    }

    /**
     * toInt values become PendingIntent request codes in createBroadcastIntent, so each kind gets
     * its own PendingIntent even when the action and receiver match. The first three also decide
     * which events updateNotification keeps; the button kinds serve only as request codes.
     */
    enum NotificationType {
        CHAT(0),
        CALL(1),
        SYSTEM(2),

        CALL_BUTTON(3),
        CHAT_BUTTON(4),

        SCREEN_SHARE_BUTTON(5);


        private int mValue;

        NotificationType (int value) {
            mValue = value;
        }

        public final int toInt () {
            return mValue;
        }
    }

    /**
     * Maps an event to the notification it belongs in: CHAT_INCOMING to chat, any type in
     * EventLogAdapter.CALL_LOG_TYPES to call, and everything else to system.
     */
    private void updateNotificationFor(final BaseEvent event) {
        final EventType type = event.getEventType();

        if(EventType.CHAT_INCOMING.equals(type)) {
            updateNotification(NotificationType.CHAT);
        } else {
            for (EventType eventType : EventLogAdapter.CALL_LOG_TYPES) {
                if (eventType.equals(type)) {
                    updateNotification(NotificationType.CALL);
                    return;
                }
            }
            //types other then chat and call
            updateNotification(NotificationType.SYSTEM);
        }
    }

    /**
     * Creates a notification for the given NotificationType. Other types of events in the list,
     * not of given type will be ignored
     * @param notificationType type of the events to look for
     */
    private void updateNotification(@NonNull NotificationType notificationType) {
        // Narrows the events field in place. The full list is copied into initialEvents, then
        // events is cleared and refilled with this kind's events so the helpers read only that
        // subset. At the end events is replaced by a copy of initialEvents; an exception before
        // that line would leave events holding only the subset.
        LogManager.logger.verbose("EventsAdapter:updateNotification " + events.size() + " Live");
        if(notificationData == null) {
            notificationData = new NotificationData();
        }

        final ArrayList<BaseEvent> initialEvents = new ArrayList<BaseEvent>(events);
        boolean remove = true;
        Vector<EventType> types = new Vector<EventType>(EventLogAdapter.CALL_LOG_TYPES.length + 1);
        // Stays CHAT_NOTIFICATION_ID for CHAT; the other two cases overwrite it.
        int notificationId = CHAT_NOTIFICATION_ID;

        switch (notificationType) {
            case CALL:
                events.clear();
                for (EventType eventType : EventLogAdapter.CALL_LOG_TYPES) {
                    types.add(eventType);
                }
                notificationId = CALL_NOTIFICATION_ID;
                break;
            case CHAT:
                events.clear();
                types.add(EventType.CHAT_INCOMING);
                break;

            case SYSTEM:
                events.clear();
                // SYSTEM keeps what the other two kinds don't, so its types list names what to
                // exclude rather than what to keep.
                remove = false;
                //clear all other lists
                for (EventType eventType : EventLogAdapter.CALL_LOG_TYPES) {
                    types.add(eventType);
                }
                types.add(EventType.CHAT_INCOMING);
                types.add(EventType.CHAT_OUT_GOING);
                notificationId = SYSTEM_NOTIFICATION_ID;
                break;
        }

        /*
         *  remove elements that has an event type different than the given type
         *  notificationType = CHAT, events.contains(CHAT_INCOMING) == true, remove == true, should remove from list
         *  notificationType = SYSTEM, events.contains(TYPE) == false, remove == false, should remove from list
         */
        for (BaseEvent event : initialEvents) {
            // Example: for events [chat A, call-log event B, other C], CHAT keeps [A], CALL keeps
            // [B] and SYSTEM keeps [C]. The relative order of the full list is preserved.
            if (types.contains(event.getEventType()) == remove) {
                events.add(event);
            }
        }

        logEvents();

        // getPriority is read later as the number shown on the notification, so this resets it to
        // 0, the value of PRIORITY_DEFAULT. Only the multi-event builders set it again, so
        // single-event notifications carry 0.
        notificationData.setPriority(Notification.PRIORITY_DEFAULT);
        boolean isOngoing = false;

        if (events.size() > 0) {
            // Actions and big text are cleared so that a build which doesn't set them won't carry
            // the previous notification's buttons or text.
            notificationData.setClickAction(null);
            notificationData.setDismissAction(null);
            notificationData.setTag(null);
            // Before API 26 a chat notification itself sounds the chosen message tone when message tones are on.
            notificationData.setSound(notificationType == NotificationType.CHAT && KandyApplication.getInstance().getFringersManager().getChatBeep()
                    ? RingtonePlayer.getInstance().getRingtoneUri() : null);
            // For SYSTEM, a top-priority event takes precedence over the count test. Its index is
            // looked up in the full list; indexOf gives -1 if it isn't there, and a tap then
            // equals EVENT_MAIN_SCREEN. The ongoing state is read from the first event of the
            // SYSTEM subset.
            if(topPriorityEvent != null && notificationType == NotificationType.SYSTEM) {
                final int index = initialEvents.indexOf(topPriorityEvent);
                final BaseEvent event = topPriorityEvent;
                convertToRealNotification(event, notificationData, index, notificationType);
                isOngoing = isOngoing | events.get(0).isActive();
            }
            // If there is only 1 notification; show it in detail.
            else if (events.size() == 1) {
                // A single event is shown in detail, and its position in the full list travels in
                // the intent so a tap can find it.
                final int index = initialEvents.indexOf(events.get(0));
                convertToRealNotification(events.get(0), notificationData, index, notificationType);
                isOngoing = isOngoing | events.get(0).isActive();
            } else if (events.size() > 1) {
                // isSingleKindOfEvents treats video and voice missed calls as one kind, so
                // commonType can be either of them.
                final EventType commonType = events.get(0).getEventType();
                // Can we combine the events under a single notification
                if (isSingleKindOfEvents()) {
                    switch (commonType) {
                        case CHAT_INCOMING:
                        case CHAT_OUT_GOING:
                            createNotificationForMultipleChatEvents(initialEvents);
                            break;
                        case FRIEND_WAS_ADDED:
                            createNotificationForMultipleNewBuddies();
                            break;
                        // These two cases only log, so the title, text, icons and tap intent come
                        // from whatever the shared notificationData last held.
                        case FRIEND_REQUEST:
                            LogManager.logger.verbose("EventsAdapter:createNotificationForMultipleFriendRequests");
                            break;
                        case MISSED_VIDEO_CALL:
                        case MISSED_VOICE_CALL:
                            createNotificationForMultipleMissedCalls(initialEvents);
                            break;
                        case NEW_PARTICIPANT_IN_ROOM:
                            LogManager.logger.verbose("EventsAdapter:createNotificationForNewParticipants");
                            break;
                        case AUTO_HINT_NEW_FRIEND:
                            createNotificationForAutoNewBuddies();
                            break;
                        default:
                            showMultipleEventsNotification();
                    }
                } else {
                    // A combination of different event types.
                    showMultipleEventsNotification();
                }
            }

            // Only a notification that isn't ongoing gets the CLEAR_ACTION broadcast, later set as
            // its delete intent. Ongoing notifications can't be swiped away by the user.
            if(!isOngoing) {
                Intent intent = new Intent(CLEAR_ACTION);
                intent.setClass(KandyApplication.getInstance().getAppContext(), com.tortanor.event.NotificationReceiver.class);
                notificationData.setContentIntent(PendingIntent.getBroadcast(KandyApplication.getInstance().getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                notificationData.setContentIntent(null);
            }
            NotificationCompat.Builder mBuilder;
            // Before API 26 no channel is named. From API 26 the channel decides sound, vibration
            // and importance, and chatChannel is called again so the chat channel matches the
            // current settings.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mBuilder = new NotificationCompat.Builder(KandyApplication.getInstance().getAppContext());
            } else {
                switch (notificationId) {
                    case CHAT_NOTIFICATION_ID:
                        mBuilder = new NotificationCompat.Builder(KandyApplication.getInstance().getAppContext(), chatChannel());
                        break;
                    case CALL_NOTIFICATION_ID:
                        mBuilder = new NotificationCompat.Builder(KandyApplication.getInstance().getAppContext(), CALL_NOTIFICATION_CHANNEL_ID);
                        break;
                    default:
                        mBuilder = new NotificationCompat.Builder(KandyApplication.getInstance().getAppContext(), OTHER_NOTIFICATION_CHANNEL_ID);
                        break;
                }
                mBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
            }
            // NotificationData fields are read here in other roles. getCount() holds the drawable
            // id used as the small icon, and getPriority() holds the event count shown as the
            // number. getDeleteIntent() holds the CLICK_ACTION broadcast used for a tap, and
            // getContentIntent() holds the CLEAR_ACTION broadcast used on dismiss. Keep these
            // pairings when adding a notification kind.
            mBuilder
                    .setLargeIcon(notificationData.getLargeIcon())
                    .setSmallIcon(notificationData.getCount());

            // Continuing the remapping: the title field feeds the ticker, summary feeds the
            // content title, ticker feeds the content text, and tag feeds the expanded big text
            // below.
            mBuilder.setTicker(notificationData.getTitle());
            mBuilder.setWhen(notificationData.getWhen());
            mBuilder.setContentTitle(notificationData.getSummary());
            mBuilder.setContentText(notificationData.getTicker());
            // Every notification is posted at maximum priority, whatever value the priority field
            // held.
            mBuilder.setPriority(Notification.PRIORITY_MAX);
            mBuilder.setContentIntent(notificationData.getDeleteIntent());

            //extended notification components
            if(notificationData.getClickAction() != null) {
                // The click action becomes the first button and the dismiss action the second;
                // either may be absent.
                mBuilder.addAction(notificationData.getClickAction().getId(), notificationData.getClickAction().getLabel(),
                        notificationData.getClickAction().getIntent());
            }
            if(notificationData.getDismissAction() != null) {
                mBuilder.addAction(notificationData.getDismissAction().getId(), notificationData.getDismissAction().getLabel(),
                        notificationData.getDismissAction().getIntent());
            }

            if(isOngoing) {
                mBuilder.setOngoing(true);
                mBuilder.setAutoCancel(false);
            } else {
                mBuilder.setOngoing(false);
                mBuilder.setAutoCancel(true);
            }

            mBuilder.setNumber(notificationData.getPriority());
            mBuilder.setDeleteIntent(notificationData.getContentIntent());
            mBuilder.setSound(notificationData.getSound());
            if (notificationType == NotificationType.CHAT && KandyApplication.getInstance().getFringersManager().getChatVibrate()) {
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            if(FeatureConfig.getBoolean("featureShow_ledNotification")) {
                mBuilder.setLights(Color.GREEN, ledOnMs, ledOffMs);
            }

            NotificationCompat.BigTextStyle style =
                    new NotificationCompat.BigTextStyle(mBuilder);
            style.bigText(notificationData.getTag());

            Notification notification = style.build();

            // Cancelling before notify posts the notification afresh instead of updating the
            // existing one in place.
            notificationManager.cancel(notificationId);
            notificationManager.notify(notificationId, notification);
        } else {
            // With no events of this kind left, its notification is removed.
            notificationManager.cancel(notificationId);
            LogManager.logger.verbose("EventsAdapter:updateNotification notification was canceled");
        }

        //restore events
        events = new ArrayList<BaseEvent>(initialEvents);
    }

    /**
     * Reads the narrowed events list, so every entry here is a chat. Senders are counted by title.
     */
    private void createNotificationForMultipleChatEvents(@NonNull ArrayList<BaseEvent> initialEvents) {
        Context appContext = KandyApplication.getInstance().getApplicationContext();
        Resources resources = appContext.getResources();
        int uniqueNames = appendUniqueNames(new StringBuilder());
        String appName = resources.getString(R.string.app_name);

        // One sender: the title is the first message's title, the content is the last listed
        // message's subtitle, and a tap opens the first message by its full-list index. Call and
        // chat buttons are added because the single-user flag is true.
        if (uniqueNames == 1) {
            // All messages come from one sender
            final BaseEvent event = events.get(0);
            String title = event.getTitle();
            String ticker = events.get(events.size() - 1).getSubtitle();
            Intent intent = new Intent(appContext, NotificationReceiver.class);
            intent.setAction(CLICK_ACTION);
            intent.putExtra("EventIndex", initialEvents.indexOf(event));
            PendingIntent deleteIntent = createBroadcastIntent(appContext, intent, NotificationType.CHAT);
            showEventNotification(event, event.getColorRes(), title, title, ticker, deleteIntent,
                    System.currentTimeMillis(), events.size(), true, buildEventSummary(uniqueNames));
            return;
        }

        // Several senders: for example, 4 messages from 2 contacts format this string with 4 and
        // 2. The app name becomes the title, and a tap opens the chat history through
        // EVENT_CHAT_CONVERSATIONS.
        String ticker = resources.getString(R.string.chat_notification_text_many_senders_group_supported,
                events.size(), uniqueNames);
        final BaseEvent event = events.get(0);
        Intent intent = new Intent(appContext, NotificationReceiver.class);
        intent.setAction(CLICK_ACTION);
        intent.putExtra("EventIndex", EVENT_CHAT_CONVERSATIONS);
        PendingIntent deleteIntent = createBroadcastIntent(appContext, intent, NotificationType.CHAT);
        // uniqueNames is above 1 here, so buildEventSummary takes its contact-name branch, which
        // needs every event to be a TimelineEvent.
        String tag = buildEventSummary(uniqueNames);
        showEventNotification(event, event.getColorRes(), appName, appName, ticker, deleteIntent,
                System.currentTimeMillis(), events.size(), false, tag);
    }

    /**
     * Summarises several missed calls under the last listed one, using its time, its full-list
     * index for a tap, and call and chat buttons only when every call shares one title. Example:
     * calls titled A, B, A give a count of 3 and names "A, B". The big text lists the titles of up
     * to five of the last listed events.
     */
    private void createNotificationForMultipleMissedCalls(@NonNull ArrayList<BaseEvent> initialEvents) {
        LogManager.logger.verbose("EventsAdapter:createNotificationForMultipleMissedCalls");
        Context appContext = KandyApplication.getInstance().getApplicationContext();
        Resources resources = appContext.getResources();
        StringBuilder names = new StringBuilder();
        int uniqueNames = appendUniqueNames(names);
        LogManager.logger.verbose("EventsAdapter:createNotificationForMultipleMissedCalls names=" + names.toString());

        final BaseEvent event = events.get(events.size() - 1);
        int count = events.size();
        String title = String.format(resources.getString(R.string.notification_multiple_calls_title), count);
        String text = String.format(resources.getString(R.string.notification_multiple_calls_text), names.toString());

        Intent intent = new Intent(appContext, NotificationReceiver.class);
        intent.setAction(CLICK_ACTION);
        intent.putExtra("EventIndex", initialEvents.indexOf(event));
        PendingIntent deleteIntent = createBroadcastIntent(appContext, intent, NotificationType.CALL);
        showEventNotification(event, event.getColorRes(),
                String.format(resources.getString(R.string.notification_multiple_calls_ticker), count),
                title, text, deleteIntent, event.getTimestamp().getTime(), count, uniqueNames == 1,
                buildRecentEventTexts());
    }

    /**
     * Same layout as the missed-call summary, but for added friends. Title, ticker and text are
     * formatted from the count and the joined names; there are no buttons or big text, and a tap
     * opens the full history through EVENT_ALL_EVENTS.
     */
    private void createNotificationForMultipleNewBuddies() {
        LogManager.logger.verbose("EventsAdapter:createNotificationForMultipleNewBuddies");
        Context appContext = KandyApplication.getInstance().getApplicationContext();
        Resources resources = appContext.getResources();
        StringBuilder names = new StringBuilder();
        appendUniqueNames(names);

        final BaseEvent event = events.get(events.size() - 1);
        int count = events.size();
        String title = String.format(resources.getString(R.string.notification_multiple_new_friends_title), count);
        String text = String.format(resources.getString(R.string.notification_multiple_new_friends_text), names.toString());

        Intent intent = new Intent(appContext, NotificationReceiver.class);
        intent.setAction(CLICK_ACTION);
        intent.putExtra("EventIndex", EVENT_ALL_EVENTS);
        PendingIntent deleteIntent = createBroadcastIntent(appContext, intent, NotificationType.SYSTEM);
        showEventNotification(event, event.getColorRes(),
                String.format(resources.getString(R.string.notification_multiple_new_friends_ticker), count),
                title, text, deleteIntent, event.getTimestamp().getTime(), count, false, null);
    }

    /**
     * Twin of createNotificationForMultipleNewBuddies that uses the auto-hint strings.
     */
    private void createNotificationForAutoNewBuddies() {
        LogManager.logger.verbose("EventsAdapter:createNotificationForAutoNewBuddies");
        Context appContext = KandyApplication.getInstance().getApplicationContext();
        Resources resources = appContext.getResources();
        StringBuilder names = new StringBuilder();
        appendUniqueNames(names);

        final BaseEvent event = events.get(events.size() - 1);
        int count = events.size();
        String title = String.format(resources.getString(R.string.notification_multiple_auto_hint_buddy_title), count);
        String text = String.format(resources.getString(R.string.notification_multiple_auto_hint_buddy_text), names.toString());

        Intent intent = new Intent(appContext, NotificationReceiver.class);
        intent.setAction(CLICK_ACTION);
        intent.putExtra("EventIndex", EVENT_ALL_EVENTS);
        PendingIntent deleteIntent = createBroadcastIntent(appContext, intent, NotificationType.SYSTEM);
        showEventNotification(event, event.getColorRes(),
                String.format(resources.getString(R.string.notification_multiple_auto_hint_buddy_ticker), count),
                title, text, deleteIntent, event.getTimestamp().getTime(), count, false, null);
    }

    /**
     * Creates and shows the actual notification.
     * @param count Sequencial Number of events in a notification
     * @param title Ticker text of the notification
     * @param summary Optional summary information (like SMS thread title)
     * @param ticker Actual message (like SMS message)
     * @param when Time of the event, will be shown in the notification
     * @param color drawable resource id used for the notification icons
     */
    private void showEventNotification(@NonNull BaseEvent event, int color, String title, String summary,
                                       String ticker, PendingIntent deleteIntent, long when, int count, boolean isSingleUser, String tag) {

        // Single user: adds call and message buttons for that contact, plus the contact's picture.
        // notificationId tells clearNotificationFor which events to drop when a button is used; it
        // stays -1 for types other than incoming chat and missed calls, so those buttons clear
        // nothing.
        if(isSingleUser) {
            // showing extended notification components here
            int notificationId = -1;
            if(event.getEventType() == EventType.CHAT_INCOMING) {
                notificationId = CHAT_NOTIFICATION_ID;
            } else if(event.getEventType() == EventType.MISSED_VIDEO_CALL || event.getEventType() == EventType.MISSED_VOICE_CALL) {
                notificationId = CALL_NOTIFICATION_ID;
            }

            // The call button is left out when calls are off or the contact's UserId is
            // restricted.
            if (FeatureConfig.getBoolean("featureEnable_calls") && !event.getUserId().isRestricted()) {
                notificationData.setClickAction(new NotificationAction(R.drawable.notification_action_call,
                        KandyApplication.getInstance().getAppContext().getString(R.string.expandbale_notification_call_action_button_text),
                        createActionIntent(KandyApplication.getInstance().getAppContext(), event, notificationId, EVENT_CALL_ACTION_ID, NotificationType.CALL_BUTTON))
                );
            }

            if (FeatureConfig.getBoolean("featureEnable_SMSText") || FeatureConfig.getBoolean("featureEnable_fringChat")) {
                notificationData.setDismissAction(new NotificationAction(R.drawable.notification_action_chat,
                        KandyApplication.getInstance().getAppContext().getString(R.string.expandbale_notification_message_action_button_text),
                        createActionIntent(KandyApplication.getInstance().getAppContext(), event, notificationId, EVENT_CHAT_ACTION_ID, NotificationType.CHAT_BUTTON))
                        );
            }

            addUserPicture(notificationData, event);
        } else {
            // Several users: the large icon is decoded from the color drawable. Incoming chats
            // also get a button labelled with the ticker that fires the same intent as a tap.
            notificationData.setLargeIcon(BitmapFactory.decodeResource(
                    KandyApplication.getInstance().getAppContext().getResources(),color));
            if(event.getEventType() == EventType.CHAT_INCOMING) {
                notificationData.setClickAction(new NotificationAction(0,ticker, deleteIntent));
            }
        }
        // Values go into the remapped slots the builder reads: color becomes the small icon, count
        // the shown number, and deleteIntent the tap intent.
        notificationData.setTag(tag);
        notificationData.setCount(color);
        notificationData.setTitle(title);
        notificationData.setWhen(when);
        notificationData.setPriority(count);
        notificationData.setSummary(summary);
        notificationData.setTicker(ticker);
        notificationData.setDeleteIntent(deleteIntent);
    }

    /**
     * Without shared config the large icon is left as it was.
     */
    private static void addUserPicture(@NonNull final NotificationData notificationData, @NonNull final BaseEvent event) {
        if (KandyApplication.getInstance().getSharedConfig() == null) {
            // Not yet sure if event is valid / or application is not yet initialized.
            LogManager.logger.warn("EventsAdapter: addUserPic: application is not started yet, do not add user pic");
            return;
        }
        Bitmap largeIcon = null;
        // Falls back to the event's colour drawable when no contact bitmap exists.
        largeIcon = KandyApplication.getInstance().getSharedConfig().getContactBitmap(event.getUserId());
        if (largeIcon != null) {
            notificationData.setLargeIcon(largeIcon);
        }
        else {
            notificationData.setLargeIcon(BitmapFactory.decodeResource(KandyApplication.getInstance().getAppContext().getResources(), event.getColorRes()));
        }
    }

    /**
     * Joins the titles of the last five listed events, highest position first, each followed by a
     * newline. Example: 7 events give positions 6, 5, 4, 3 and 2; 2 events give 1 and 0.
     */
    @NonNull
    private String buildRecentEventTexts() {
        String recentTexts = "";
        int eventsNumber = 5;
        int eventsSize = events.size();
        for (int i = eventsSize - 1; i >= eventsSize - eventsNumber && i >= 0; i--) {
            final BaseEvent event = events.get(i);
            recentTexts += event.getTitle() + "\n";
        }
        return recentTexts;
    }

    /*
     * Builds the string that will be shown in notifications as a text.
     * With a single sender the event detail is shown; otherwise valid users show their contact name.
     */
    private String buildEventSummary(int type) {
        // type is the sender count, and only 1 selects the detail branch. Sorting by timestamp
        // happens on a clone, so events keeps its order; with fewer than two events the list is
        // used unsorted.
        int maxSummaryItems = 5;
        StringBuffer buff = new StringBuffer();
        int length = events.size() ;
        ArrayList<BaseEvent> sortedList = events;
        if (sortedList != null && sortedList.size() >= 2){
            sortedList = (ArrayList<BaseEvent>)events.clone();
            Collections.sort(sortedList, new Comparator<BaseEvent>() {
                public int compare(@NonNull BaseEvent smsEvent1, @NonNull BaseEvent smsEvent2)
                {
                    // A null timestamp counts as 0, so it sorts before every dated event.
                    long left = 0L;
                    long right = 0L;
                    if(smsEvent1.getTimestamp() != null) {
                        left = smsEvent1.getTimestamp().getTime();
                    }
                    if(smsEvent2.getTimestamp() != null) {
                        right = smsEvent2.getTimestamp().getTime();
                    }

                    if(left < right)
                    {
                        return -1;
                    }
                    else if(left == right)
                        return 0;
                    else
                        return 1;
                }} );
        }

        // Takes the five latest entries. Example: 7 events give start 2 and rows 2 to 6; 3 events
        // give start 0 and rows 0 to 2; an empty list yields an empty string.
        int start = length - maxSummaryItems;
        if(start < 0)
            start = 0;
        if(type == 1) {
            for (int i = start; i < (start + maxSummaryItems) && i < length; i++) {
                buff.append( sortedList.get(i).getDetail());
                buff.append( " : " + sortedList.get(i).getSubtitle());
                buff.append( "\n");
            }
        } else {
            for (int i = start; i < (start + maxSummaryItems) && i < length; i++) {
                // The cast throws ClassCastException unless the event is a TimelineEvent.
                TimelineEvent event = (TimelineEvent)sortedList.get(i);
                if(!event.isValidUser()) {
                    buff.append( sortedList.get(i).getDetail());
                } else {
                    buff.append( sortedList.get(i).getContactName());
                }
                buff.append( " : " + sortedList.get(i).getSubtitle());
                buff.append( "\n");
            }
        }

        return buff.toString();
    }

    /**
     * Creates the PendingIntent for the notification. Unlike activity, broadcast is always
     * handled, so, you don't need to have activity running
     * @param intent Intent that will be broadcasted
     * @param type To generate different Intent for each notification type to be able to
     * differentiate between the notifications
     */
    private static PendingIntent createBroadcastIntent(Context context, Intent intent, @NonNull NotificationType type) {
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code, action and receiver, and
        // replaces its extras with the newest ones. A notification still showing an older
        // PendingIntent of the same kind therefore delivers the new extras.
        return PendingIntent.getBroadcast(context, type.toInt(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Configures and creates a PendingIntent from App's Intent
     * @param index Index of the Event. It will be sent through the intent, so
     * we know what to expect
     */
    private static void convertToRealNotification(
            @NonNull BaseEvent fringEvent,
            @NonNull NotificationData mBuilder,
            int index, @NonNull NotificationType type){
        // Fills notificationData, here called mBuilder, for one event shown in detail.
        LogManager.logger.verbose("EventsAdapter:convertToRealNotification fringEvent=" + fringEvent.getEventType().toString() + " Index=" + index);

        Context appContext = KandyApplication.getInstance().getApplicationContext();
        // With no context the method returns early, and the notification is built from the
        // previous contents of notificationData.
        if (appContext == null) {
            LogManager.logger.info("EventsAdapter:convertToRealNotification context is null so not creating notification");
            return;
        }

        addUserPicture(mBuilder, fringEvent);

        mBuilder.setCount(fringEvent.getColorRes());
        mBuilder.setEvent(fringEvent);
        mBuilder.setTitle(fringEvent.getContactName());
        // getTimestamp must not be null here, unlike in the sort inside buildEventSummary.
        mBuilder.setWhen(fringEvent.getTimestamp().getTime());

        int priority = BaseEvent.getInitialCount();

        String tag = fringEvent.getTag();
        String ticker = fringEvent.getSubtitle();
        Intent intent = new Intent(appContext, NotificationReceiver.class);
        intent.setAction(CLICK_ACTION);
        // index is the event's place in the full list, or -1 when indexOf found nothing.
        intent.putExtra("EventIndex", index);
        // The list can change before the tap (an in-call event goes), so the event is also named
        // by its stored row.
        intent.putExtra("EventRowId", fringEvent.getRowId());
        PendingIntent deleteIntent = createBroadcastIntent(appContext, intent, type);

        // Contact buttons are added only for chat and call notifications.
        if(type != NotificationType.SYSTEM) {
            //extended notification components is shown.
            int notificationId = -1;
            if(type == NotificationType.CALL)
                notificationId = CALL_NOTIFICATION_ID;
            else
                notificationId = CHAT_NOTIFICATION_ID;

            if (FeatureConfig.getBoolean("featureEnable_calls") && !fringEvent.getUserId().isRestricted()) {
                mBuilder.setClickAction(new NotificationAction(R.drawable.notification_action_call,
                        KandyApplication.getInstance().getAppContext().getString(R.string.expandbale_notification_call_action_button_text),
                        createActionIntent(KandyApplication.getInstance().getAppContext(), fringEvent, notificationId, EVENT_CALL_ACTION_ID, NotificationType.CALL_BUTTON))
                );
            }

            if (FeatureConfig.getBoolean("featureEnable_SMSText") || FeatureConfig.getBoolean("featureEnable_fringChat")) {
                mBuilder.setDismissAction(new NotificationAction(R.drawable.notification_action_chat,
                        KandyApplication.getInstance().getAppContext().getString(R.string.expandbale_notification_message_action_button_text),
                        createActionIntent(KandyApplication.getInstance().getAppContext(), fringEvent, notificationId, EVENT_CHAT_ACTION_ID, NotificationType.CHAT_BUTTON))
                );
            }
        }

        // Special treatment for screen_share, we're adding new actions to support that
        if(fringEvent.getEventType() == EventType.SCREEN_SHARE) {
            // These replace any buttons set above. End call sends EVENT_SHOW_SCREEN_SHARE, which
            // hangs up and opens the buddy list; stop sharing sends EVENT_END_SHARE_SCREEN, which
            // opens the call screen with finishScreenShare.
            mBuilder.setClickAction(new NotificationAction(R.drawable.notification_action_end_call,
                    KandyApplication.getInstance().getAppContext().getString(R.string.expandbale_notification_end_call_action_button_text),
                    createActionIntent(KandyApplication.getInstance().getAppContext(), fringEvent, SYSTEM_NOTIFICATION_ID, EVENT_SHOW_SCREEN_SHARE, NotificationType.CALL_BUTTON))
            );
            mBuilder.setDismissAction(new NotificationAction(R.drawable.notification_action_stop_screen_sharing,
                    KandyApplication.getInstance().getAppContext().getString(R.string.expandbale_notification_end_share_screen_action_button_text),
                    createActionIntent(KandyApplication.getInstance().getAppContext(), fringEvent, SYSTEM_NOTIFICATION_ID, EVENT_END_SHARE_SCREEN, NotificationType.SCREEN_SHARE_BUTTON))
            );
        }

        // The tag goes to the content title, and the subtitle goes to both the content text and
        // the big text.
        mBuilder.setSummary(tag);
        mBuilder.setTicker(ticker);
        mBuilder.setTag(ticker);
        mBuilder.setDeleteIntent(deleteIntent);
    }

    /**
     * Button intents carry a negative action code in place of an index, plus the notification id
     * and the contact, which handleNotificationClicked reads back. A negative index also skips the
     * row-id lookup.
     */
    private static PendingIntent createActionIntent(Context context, @NonNull BaseEvent event,
                                                    int notificationId, int actionId, @NonNull NotificationType type) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction(CLICK_ACTION);
        intent.putExtra("EventIndex", actionId);
        intent.putExtra("notification_id_key",notificationId);
        intent.putExtra("buddyUserId", event.getUserId().toString());
        intent.putExtra("buddyUserDidIn", event.getDidIn());

        return createBroadcastIntent(context, intent, type);
    }

    /**
     * Verbose dump of the current list, which during updateNotification is the narrowed subset.
     */
    private void logEvents() {
        for (BaseEvent e : events) {
            LogManager.logger.verbose("EventsAdapter:printNotificationList " + e.toString());
        }
    }

    /**
     * Generic summary used for mixed kinds: fixed strings, the app's status icon, and a tap that
     * opens the full history through EVENT_ALL_EVENTS.
     */
    private void showMultipleEventsNotification() {
        LogManager.logger.verbose("EventsAdapter:setMultipleEventsNotification");

        Context appContext = KandyApplication.getInstance().getApplicationContext();
        Resources resources = appContext.getResources();
        int color = R.drawable.ic_stat_notify_fring;

        String title = resources.getString(R.string.notification_multiple_events_title);
        String tag = resources.getString(R.string.notification_multiple_events_text);
        String summary = tag;
        String ticker = resources.getString(R.string.notification_multiple_events_ticker);

        Intent intent = new Intent(appContext, NotificationReceiver.class);
        intent.setAction(CLICK_ACTION);
        intent.putExtra("EventIndex", EVENT_ALL_EVENTS);
        PendingIntent deleteIntent = createBroadcastIntent(appContext, intent, NotificationType.SYSTEM);
        // The arguments pass through showEventNotification's remapped slots: the ticker string
        // becomes the ticker, the title string the content title, and the text the content body.
        // The anonymous event is read only for its type, FRING_RUNNING, which keeps the chat
        // button off.
        showEventNotification(new BaseEvent() {
            @NonNull
            @Override
            public EventType getEventType() {
                return EventType.FRING_RUNNING;
            }

            @Override
            public boolean isIncoming() {
                return false;
            }

            @Override
            public int getIconRes() {
                return 0;
            }

            @Override
            public String getTitle() {
                return null;
            }

            @Override
            public CharSequence getLabel() {
                return null;
            }

            @Override
            public int getColorRes() {
                return 0;
            }

            @Override
            public String getSubtitle() {
                return null;
            }

            @Override
            public String getContactName() {
                return null;
            }

            @Override
            public String getTag() {
                return null;
            }

            @Override
            public Intent getIntent() {
                return null;
            }

            @Override
            public void startAction(BaseKandyActivity from) {
            }

            @Override
            public int getLayoutRes() {
                return 0;
            }
        }, color, ticker, title, summary, deleteIntent, System.currentTimeMillis(), events.size(), false, tag);
    }

    /**
     * Needs a non-empty list, since it reads element 0. Example: [MISSED_VOICE_CALL,
     * MISSED_VIDEO_CALL] counts as one kind, but [CHAT_INCOMING, CHAT_OUT_GOING] does not.
     */
    private boolean isSingleKindOfEvents() {
        EventType type = events.get(0).getEventType();

        boolean isMissedCall = (type == EventType.MISSED_VIDEO_CALL || type == EventType.MISSED_VOICE_CALL);

        for (BaseEvent event : events) {
            if(!event.getEventType().equals(type)) {
                if(isMissedCall && (event.getEventType() == EventType.MISSED_VIDEO_CALL || event.getEventType() == EventType.MISSED_VOICE_CALL)) {
                    // Same category of event
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Clears the builder, then appends each distinct title once in first-seen order,
     * comma-separated, and returns the distinct count. Example: titles A, B, A give "A, B" and 2.
     */
    private int appendUniqueNames(@NonNull final StringBuilder errorSb) {
        final ArrayList<String> names = new ArrayList<String>();

        errorSb.delete(0, errorSb.length());
        for (BaseEvent event : events) {
            String name = event.getTitle();
            if(!names.contains(name)) {
                if(errorSb.length() != 0) {
                    errorSb.append(", ");
                }
                errorSb.append(name);
                names.add(name);
            }
        }
        LogManager.logger.verbose("EventsAdapter:getUniqueNames names=" + errorSb.toString());

        return names.size();
    }

    /**
     * Turns a tap or button broadcast into an activity start, using the negative codes for screens
     * and actions and other values as positions in the full list.
     */
    public synchronized final void handleNotificationClicked(@NonNull final Intent intent) {
        Intent resultIntent = null;
        Bundle extras = intent.getExtras();

        if(extras == null) {
            LogManager.logger.error("EventsAdapter:handleNotificationClicked Extras is NULL!");
            return;
        }

        // A missing EventIndex reads as 0, the first event.
        int index = extras.getInt("EventIndex");
        // A stored event is found by its row wherever it now is in the list.
        if (index >= 0 && extras.getLong("EventRowId", -99L) >= 0) {
            // -99 marks a missing row id. The last matching position wins, and with no match the
            // index from the intent is kept. Example: index 2 was sent for row 40, then the event
            // at 0 left, so row 40 is now at 1 and index becomes 1.
            for (int i = 0; i < events.size(); i++) {
                if (events.get(i).getRowId() == extras.getLong("EventRowId")) {
                    index = i;
                }
            }
        }
        Context appContext = KandyApplication.getInstance().getAppContext();

        if(appContext == null) {
            LogManager.logger.error("EventsAdapter:handleNotificationClicked appContext is NULL!");
            return;
        }

        // Negative values are the EVENT_ codes; anything else is treated as a list position.
        if(index == EVENT_MAIN_SCREEN) {
            resultIntent = mainIntentProvider.getIntent();
        } else if(index == EVENT_TOP_PRIORITY) {
            if(topPriorityEvent != null) {
                resultIntent = topPriorityEvent.getIntent();
            }
            else {
                LogManager.logger.warn("EventsAdapter:handleNotificationClicked TopPriorityEvent clicked but doesn't exists.");
            }
        } else if(index == EVENT_CHAT_CONVERSATIONS) {
            appContext = KandyApplication.getInstance().getAppContext();
            resultIntent = new Intent(appContext, HistoryLogsActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if(index == EVENT_ALL_CALLS) {
            Class<?> activity;

            if (FeatureConfig.getBoolean("featureEnable_single_history_log_for_calls_and_chats")) {
                activity = HistoryLogsActivity.class;
            } else {
                activity = HistoryCallsActivity.class;
            }

            appContext = KandyApplication.getInstance().getAppContext();
            resultIntent = new Intent(appContext, activity);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if(index == EVENT_ALL_EVENTS) {
            appContext = KandyApplication.getInstance().getAppContext();
            resultIntent = new Intent(appContext, HistoryLogsActivity.class);
            resultIntent.putExtra("launched_from_notification",true);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if(index == EVENT_CALL_ACTION_ID) {
            int notificationId = intent.getIntExtra("notification_id_key", -1);
            String buddyName = intent.getStringExtra("buddyUserId");

            // Drops this contact's events of that notification's kind before opening the screen.
            // The removal rebuilds all three notifications.
            clearNotificationFor(notificationId, buddyName);

            //open SplashActivity and make call
            appContext = KandyApplication.getInstance().getAppContext();
            resultIntent = new Intent(appContext, SplashActivity.class);
            resultIntent.putExtra("launched_from_notification",true);
            resultIntent.putExtra("buddyUserId", buddyName);
            resultIntent.putExtra("is_fring_user", true);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if(index == EVENT_CHAT_ACTION_ID) {
            int notificationId = intent.getIntExtra("notification_id_key", -1);
            String buddyName = intent.getStringExtra("buddyUserId");

            clearNotificationFor(notificationId, buddyName);
            //open TimeLineActivity
            appContext = KandyApplication.getInstance().getAppContext();
            resultIntent = new Intent(appContext, TimeLineActivity.class);
            resultIntent.putExtra("buddyUserId", buddyName);
            resultIntent.putExtra("is_fring_user", true);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            //remove notification bar if expanded..
            final Intent i = new Intent();
            // Broadcasting ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the
            // chat screen is visible.
            i.setAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            KandyApplication.getInstance().getAppContext().sendBroadcast(i);
        } else if(index == EVENT_SHOW_SCREEN_SHARE){
            // End-call button of the screen-share notification.
            KandyApplication.getInstance().getCallManager().hangupActiveCall();
            appContext = KandyApplication.getInstance().getAppContext();
            resultIntent = new Intent(appContext, BuddyListActivity.class);
            resultIntent.putExtra("launched_from_notification",true);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if(index == EVENT_END_SHARE_SCREEN){
            com.ixroto.kandy.api.services.calls.KandyCall activeCall = KandyApplication.getInstance().getCallManager().getActiveCall();
            // Picks between the two call screen classes by the active call's m() result; with no
            // active call the activity class is used.
            if (activeCall != null && activeCall.m()){
                appContext = KandyApplication.getInstance().getAppContext();
                resultIntent = new Intent(appContext, KandyApplication.getInstance().getCallManager().getCallScreenClass());
            } else {
                appContext = KandyApplication.getInstance().getAppContext();
                resultIntent = new Intent(appContext, KandyApplication.getInstance().getCallManager().getCallScreenActivityClass());
            }
            resultIntent.putExtra("launched_from_notification",true);
            resultIntent.putExtra("finishScreenShare", true);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if(events.size() > index) {
            BaseEvent event = events.get(index);
            resultIntent = event.getIntent();
            event.reset();
        } else {
            LogManager.logger.error("EventsAdapter.IntentReceiver Index of selected activity is outofbounds! " + index + " / " + events.size());
        }

        if(resultIntent != null) {
            // getComponent must be non-null, so every intent that reaches here has to name its
            // target class.
            LogManager.logger.verbose("EventsAdapter:handleNotificationClicked " + resultIntent.getComponent().getClassName());

            if (!resultIntent.getComponent().getClassName().equals(BaseKandyActivity.getHomeScreenActivity().getName())) {
                resultIntent.putExtra("back_to_contact_list", true);
            }

            // set FLAG_ACTIVITY_NEW_TASK to be able to perform startActivity if receiver is from PendingIntent
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(resultIntent);
        }
    }

    /**
     * If buddyName can't be made into a UserId, userId stays null and the filter compares each
     * event's user id with null.
     */
    private void clearNotificationFor(int notificationId, String buddyName ) {
        UserId userId = null;
        try {
            userId = new UserId(buddyName);
        } catch (CallException e) {
            LogManager.logger.debug("EventsAdapter:clearNotification falied to create userId ");
            e.printStackTrace();
        }
        final UserId _userId = userId;
        final Vector<EventType> filter= new Vector<EventType>();

        // Other ids leave the filter empty, so nothing matches, nothing is removed and no
        // notification is rebuilt.
        if( notificationId == CHAT_NOTIFICATION_ID) {
            filter.add(EventType.CHAT_INCOMING);
        } else if(notificationId == CALL_NOTIFICATION_ID) {
            filter.add(EventType.MISSED_VIDEO_CALL);
            filter.add(EventType.MISSED_VOICE_CALL);
        }

        removeMatchingEvents(new EventFilter(){

            @Override
            public boolean matches(@NonNull final BaseEvent event) {
                if(filter.contains(event.getEventType()) && event.getUserId().equals(_userId)) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Null until onScreenHidden runs.
     */
    @Nullable
    public final EventsTable getEventStore() {
        return eventStore;
    }

    /**
     * onNewEvent may receive an empty list. It is called on the calling thread from addEvent, and
     * posted to the UI thread from registerNewEvents.
     */
    public interface EventListener {
        void onNewEvent(@NonNull EventNotifier notifier, @NonNull final ArrayList<? extends BaseEvent> events);
        void onEventDeleted(@NonNull EventNotifier notifier);
    }

    /**
     * Decides which listed events removeMatchingEvents drops.
     */
    public static interface EventFilter {
        boolean matches(@NonNull BaseEvent event);
    }
}
