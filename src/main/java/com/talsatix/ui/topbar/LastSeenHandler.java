package com.talsatix.ui.topbar;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.BlockContactsHelper;
import com.talsatix.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The class used to handle retrieval of user's last seen text.<br>
 */
public abstract class LastSeenHandler
{
    /** The user to retrieve last seen information about. */
    @Nullable
    private UserId      userId;

    /** The timer to update last seen information periodically. */
    @Nullable
    private Timer       lastSeenTimer;
    /** Presence listener. */
    @Nullable
    private com.ixroto.kandy.api.services.i.LastSeenCallback presenceCallback = new com.ixroto.kandy.api.services.i.LastSeenCallback()
    {
        /**
         * Handles on request failed event.
         * 
         * @param errorCode error code
         * @param errorMessage error message
         */
        @Override
        public final void a(final int errorCode, final String errorMessage) {
            // Failures are only logged. The text already shown stays as it is, and the timer keeps
            // its schedule.
            LogManager.logger.error("setShowLastSeenOn():retrievePresence():onRequestFailed error: " + errorMessage
                    + " error code: " + errorCode);
        }

        /**
         * Handles on request success event.
         * 
         * @param datesList list with dates
         */
        @Override
        public final void a(@NonNull final ArrayList<com.ixroto.kandy.api.services.i.LastSeenDate> datesList) {
            LogManager.logger.info("setShowLastSeenOn():onRequestSucceed()");
            // Only the first entry is read. An empty list, or a null first entry, leaves the shown
            // text unchanged.
            if (datesList.size() > 0) {
                final com.ixroto.kandy.api.services.i.LastSeenDate dateProvider = datesList.get(0);
                if (dateProvider == null) {
                    return;
                }
                final Date date = dateProvider.b();
                String dateString = "";
                // A null date still reaches showLastSeenText, as an empty string.
                if (date == null) {
                    dateString = "";
                }
                else if ((System.currentTimeMillis() - date.getTime()) <= FeatureConfig.getInt("last_seen_online_delay")) {
                    dateString = KandyApplication.getInstance().getStringResource(R.string.last_seen_online);
                }
                else {
                    final Calendar currentDate = Calendar.getInstance();
                    final Calendar lastSeenDate = Calendar.getInstance();
                    lastSeenDate.setTime(date);

                    final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
                    // A difference of 0 days shows only the time, such as "14:07". A difference of
                    // 1 puts that time after the yesterday text. Any other value shows both date
                    // and time.
                    final long timeDiff = TimeUtils.daysBetween(currentDate.getTimeInMillis(), lastSeenDate.getTimeInMillis());
                    if (timeDiff == 0) {
                        dateString = KandyApplication.getInstance().getStringResource(R.string.last_seen_today_at);
                        dateString += " " + timeFormatter.format(date);
                    }
                    else if (timeDiff == 1) {
                        dateString = KandyApplication.getInstance().getStringResource(R.string.last_seen_yesterday_at);
                        dateString += " " + timeFormatter.format(date);
                    }
                    else {
                        final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                        dateString = KandyApplication.getInstance().getStringResource(R.string.last_seen_at);
                        dateString += " " + dateFormatter.format(date);
                    }
                }
                LogManager.logger.info("LastSeenHandler::ContactsActionsHelper.sendGetLastSeenAsync():onRequestSucceed(): " + dateString);

                showLastSeenText(dateString);
            }
            else {
                LogManager.logger.info("LastSeenHandler::ContactsActionsHelper.sendGetLastSeenAsync():onRequestSucceed(): user never was online");
            }
        }
    };

    /**
     * Subclasses can get user ID.
     * 
     * @return user ID
     */
    @Nullable
    public final UserId getUserId() {
        return userId;
    }

    /** Whether the last seen timer is running. */
    @NonNull
    AtomicBoolean timerRunning = new AtomicBoolean(false);
    /** Set 'last seen' request timer. */
    private synchronized void startLastSeenTimer() {
        // The previous timer is cancelled first, even when last seen turns out to be disabled, so
        // this handler never runs two timers at once.
        if (lastSeenTimer != null) {
            lastSeenTimer.cancel();
        }

        // When disabled, the field keeps the cancelled timer and timerRunning stays false, so a
        // later ensureTimerStarted checks again.
        if (!isLastSeenEnabled()) {
            LogManager.logger.info("LastSeenHandler::setLastSeenRequestTimer not setting since last seen is disabled");
            return;
        }

        // Clearing timerRunning inside cancel keeps the flag correct however the timer stops,
        // whether through stopLastSeenTimer or from its own task.
        lastSeenTimer = new Timer() {
            @Override
            public void cancel() {
                super.cancel();
                timerRunning.set(false);
            }
        };
        timerRunning.set(true);
        final Timer ownTimer = lastSeenTimer;

        LogManager.logger.info("LastSeenHandler.setLastSeenRequestTimer() Last seen timer period: "
                + FeatureConfig.getInt("last_seen_timeout_between_requests"));

        // The first request runs at once on the timer thread. Later ones follow every
        // last_seen_timeout_between_requests milliseconds at a fixed rate.
        lastSeenTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                final boolean blockedContact = BlockContactsHelper.isBlockedContact(userId);
                if (KandyApplication.getInstance().isInForeground() && !blockedContact) {
                    ContactsActionsHelper.sendGetLastSeen(userId, presenceCallback);
                }
                else {
                    // The task stops its own timer here. Only ensureTimerStarted or trackUser
                    // schedules a new one.
                    LogManager.logger
                            .info("LastSeenHandler.setLastSeenRequestTimer().new TimerTask() {...}:run:  "
                                    + "Do nothing and cancel task - Appliction is background OR contact is blocked");
                    // Timer.cancel tolerates repeated calls. stopLastSeenTimer cancels again and
                    // also drops the reference.
                    ownTimer.cancel();
                    stopLastSeenTimer();
                }
            }
        }, 0, FeatureConfig.getInt("last_seen_timeout_between_requests"));
    }

    /**
     * Shows last seen information of a specific user.
     * 
     * @param userId user ID
     */
    public final void trackUser(@Nullable final UserId userId) {
        // Disabled or null input returns before userId is touched, so a timer already tracking
        // another user keeps running.
        if (!isLastSeenEnabled()) {
            LogManager.logger.info("MenuTopFragment:setShowLastSeenOn show last seen is disabled so doing nothing");
            return;
        }

        if (userId == null) {
            LogManager.logger.info("MenuTopFragment:setShowLastSeenOn returning since user id is null");
            return;
        }
        // userId is set before starting because the first task runs with zero delay. Starting also
        // cancels any timer for the previous user.
        this.userId = userId;
        startLastSeenTimer();
    }

    /**
     * Indicates whether last seen functionality is enable or not.
     * 
     * @return True if enabled, false otherwise
     */
    private static boolean isLastSeenEnabled() {
        // A stored preference under featureShow_lastSeen overrides the config value only when
        // featureShow_lastSeenSelect is on. The config value is also the fallback when nothing is
        // stored.
        final boolean defaultValue = FeatureConfig.getBoolean2("featureShow_lastSeen");
        if (FeatureConfig.getBoolean2("featureShow_lastSeenSelect")) {
            return KandyApplication.getInstance().getStartPreferences()
                    .getBoolean("featureShow_lastSeen", defaultValue);
        }
        else {
            return defaultValue;
        }
    }

    /**
     * Show text with last seen information.<br>
     * 
     * @param lastSeenText text with last seen information
     */
    public abstract void showLastSeenText(final String lastSeenText);

    /** Starts last seen timer if it was not started. */
    public final void ensureTimerStarted() {
        // A new timer uses the current userId; none starts until trackUser has accepted one (a new
        // message has no user yet), as trackUser itself starts none for a null user.
        if (timerRunning.get() == false && userId != null) {
            startLastSeenTimer();
        }
    }

    /** Stop last seen timer. */
    public final synchronized void stopLastSeenTimer() {
        // Once the reference is null, repeated calls do nothing. Afterwards ensureTimerStarted
        // builds a fresh timer.
        if (lastSeenTimer != null) {
            lastSeenTimer.cancel();
            lastSeenTimer = null;
        }
    }
}
