package com.talsatix;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.command.CommandManager;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.log.LogManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps track of the application's foreground state
 */
public class ForegroundListener {
    private static final String TAG = "w";

    // the last status which was stored while connected
    private volatile boolean lastStatusSent = false;
    // the current state of the application, based on activity visibility & calls
    private volatile boolean appForeground = false;
    private volatile boolean activityVisible = false;
    // we must know of all relevant calls
    private volatile boolean inCall = false;
    private ForegroundCallback callback;

    // delays reporting the inactive state
    @NonNull
    private Timer timer = new Timer(true);
    @Nullable
    private TimerTask inactiveTask;
    @NonNull
    private Object inactiveLock = new Object();

    private volatile boolean restartRequired = false;


    public final synchronized boolean isAppForeground() {
        return appForeground;
    }

    public final synchronized boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Updates the application's state
     *
     * @param isActivityOnScreen - is an activity of the application currently on the screen.
     * @param isConnectOnFg      - whether moving to the foreground should be handled.
     */
    public final synchronized void updateScreenState(final boolean isActivityOnScreen, final boolean isConnectOnFg) {
        LogManager.logger.info("ForegroundListener:updateIsScreenInForeground isActivityOnScreen: " + isActivityOnScreen);
        LogManager.logger.info("ForegroundListener:updateIsScreenInForeground isConnectOnFg: " + isConnectOnFg);
        LogManager.logger.info("ForegroundListener:updateIsScreenInForeground isPreviousActivityVisible: " + activityVisible);

        // if we were hidden before but now we are visible, then we may need to wake up
        if (isActivityOnScreen && isConnectOnFg && activityVisible == false) {
            KandyApplication.getInstance().onMoveToForeground();

            if (callback != null) {
                // track moving to foreground
                GoogleAnalyticsManager.trackEvent(ReportCategory.NAVIGATION, CallEvent.APP_STATE, "move to foreground", 0);
                callback.onForeground();
            }
        }

        // if we were visible before and now we are NOT, but we are not during a call, then we are no longer visible
        if (!isActivityOnScreen && activityVisible == true && inCall == false) {
            KandyApplication.getInstance().onMoveToBackground();
            if (callback != null) {
                GoogleAnalyticsManager.trackEvent(ReportCategory.NAVIGATION, CallEvent.APP_STATE, "move to backgound", 0);
                callback.onBackground();
            }
        }

        // set the current for next time
        activityVisible = isActivityOnScreen;
        updateForegroundStatus();
    }

    /**
     * Keeps track of whether a call is currently underway
     *
     * @param isInCall - is a call currently underway
     */
    public final synchronized void updateInCall(final boolean isInCall) {

        LogManager.logger.info(TAG + ":updateIsInCall isInCall: " + isInCall);
        inCall = isInCall;
    }

    /**
     * Checks the current foreground status against the last stored status & schedules the inactive task if needed
     */
    private synchronized void updateForegroundStatus() {
        LogManager.logger.debug(TAG + ":updateForegroundStatus isPreviousActivityVisible: " + activityVisible);
        LogManager.logger.debug(TAG + ":updateForegroundStatus mLastStatusSent: " + lastStatusSent);
        LogManager.logger.debug(TAG + ":updateForegroundStatus isInCall: " + inCall);

        // Same as activityVisible && !inCall, so a call on screen counts as not foreground.
        if (activityVisible) {
            appForeground = inCall == true ? false : true;
        } else {
            appForeground = activityVisible;
        }

        LogManager.logger.debug(TAG + ":updateForegroundStatus isAppForeground: " + appForeground);

        // Returning to the foreground within the 1500 ms delay cancels the pending task, so no
        // inactive status is recorded.
        if (appForeground) {
            synchronized (inactiveLock) {
                if (inactiveTask != null) {
                    LogManager.logger.debug(TAG + ":updateForegroundStatus Canceling InActive Task");
                    inactiveTask.cancel();
                    inactiveTask = null;
                } else {
                    LogManager.logger.debug(TAG + ":updateForegroundStatus No InActive Task");
                }
            }
        }

        // lastStatusSent changes only while connected, so a status not recorded while disconnected
        // is retried on later updates.
        if (appForeground != lastStatusSent) {
            LogManager.logger.info(TAG + ":updateForegroundStatus mLastStatusSent: " + lastStatusSent);
            if (appForeground) {
                sendActiveCommand(true);
            } else {
                synchronized (inactiveLock) {
                    // At most one inactive task is pending. Another move to background while it
                    // waits does not reschedule it.
                    if (inactiveTask == null) {
                        LogManager.logger.debug(TAG + ":updateForegroundStatus Scheduling InActive Task");

                        inactiveTask = new TimerTask() {
                            @Override
                            public final void run() {
                                LogManager.logger.debug(TAG + ":updateForegroundStatus InActive Task Running");
                                // Taken so that the foreground path's cancel-and-clear of
                                // inactiveTask does not interleave with this run.
                                synchronized (inactiveLock) {
                                    sendActiveCommand(false);
                                    inactiveTask = null;
                                    // The exit command follows the inactive status, so a requested
                                    // restart happens only after 1500 ms in the background.
                                    if (restartRequired) {
                                        LogManager.logger.debug("Configurations, ForegroundListener:updateForgroundStatus - GRACEFULL RESTART REQUIRED");
                                        CommandManager.getInstance().execute(CommandManager.CommandType.EXIT_APPLICATION.toString());
                                    }

                                }

                            }
                        };
                        timer.schedule(inactiveTask, 1500);
                    }
                }
            }
        }
    }

    /**
     * Stores the last active status while connected
     *
     * @param active - true if the user is active, false otherwise
     */
    private void sendActiveCommand(boolean active) {
        LogManager.logger.verbose(TAG + ":internalSendActiveCommand(" + active + ")");

        if (KandyApplication.getInstance().getConnectionManager() != null && FringConnectionManager.getConnectionState() == FringConnectionManager.ConnectionState.CONNECTED) {
            // store the last status value
            lastStatusSent = active;
        }
    }

    /**
     * Takes effect the next time the inactive task runs. The flag is never cleared here.
     */
    public final void markRestartRequired() {
        restartRequired = true;
    }

    public final void setCallback(ForegroundCallback callback) {
        this.callback = callback;
    }

    public interface ForegroundCallback {
        void onForeground();

        void onBackground();
    }
}
