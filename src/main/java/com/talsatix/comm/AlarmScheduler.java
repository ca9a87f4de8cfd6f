/*
 * The constructor registers a broadcast receiver for the given action. schedule stores the task,
 * clears the fired flag and sets a wake-up alarm whose broadcast reaches that receiver, and with
 * the feature flag on it also starts a fixed-rate timer. Both paths go through the synchronized
 * markFired, so only the first trigger after a schedule call runs the task. The alarm path then
 * stops the timer, and the timer path cancels the alarm and its PendingIntent. cancel stops the
 * alarm, its PendingIntent and the timer.
 */
package com.talsatix.comm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a scheduled task once, triggered by an AlarmManager alarm and,
 * when the feature is enabled, also by a timer, whichever fires first.
 */
public final class AlarmScheduler implements DelayedTaskScheduler {

    /**
     * Cleared by each schedule call and set by markFired when a path wins.
     */
    boolean fired = false;

    /** Used to access the android alarmManager service. */
    AlarmManager alarmManager;

    PendingIntent pendingIntent;

    private final String pendingIntentAction;

    private @NonNull SchedulerBroadcastReceiver receiver = new SchedulerBroadcastReceiver();

    /**
     * Kept so the receiver, which has no access to schedule's arguments, can run it.
     */
    private Runnable scheduledTask;

    /**
     * Non-null only while a timer started by schedule is live.
     */
    private @Nullable Timer timer;

    /**
     * Creates the alarm's PendingIntent for the given broadcast action and registers a receiver for it.
     */
    public AlarmScheduler(String kandyPendIntentRequestId) {
        super();
        pendingIntentAction = kandyPendIntentRequestId;

        alarmManager = (AlarmManager) KandyApplication.getInstance().getAppContext().getSystemService(Context.ALARM_SERVICE);

        if (pendingIntent == null) {
            // With request code 0 and flags 0, an existing PendingIntent with an equal Intent is
            // returned instead of a new one.
            pendingIntent = PendingIntent.getBroadcast(KandyApplication.getInstance().getAppContext(), 0, new Intent(
                    kandyPendIntentRequestId), 0);
        }

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(kandyPendIntentRequestId);
        KandyApplication.getInstance().getAppContext().registerReceiver(receiver, intentFilter);
    }

    @Override
    public final void cancel() {
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        cancelTimer();
    }

    @Override
    public final void schedule(@NonNull final Runnable task, final long interval) {
        LogManager.logger.debug("AlarmScheduler: schedule repeatsInterval= " + interval);
        // The flag and task are updated before the interval check, so an alarm already set by an
        // earlier call would run this new task.
        fired = false;
        scheduledTask = task;

        // A zero or negative interval sets neither an alarm nor a timer.
        if ( interval <= 0) {
            LogManager.logger.warn("AlarmScheduler:schedule:  repeatsInterval <= 0 Gracfull Termination disabled");
            return;
        }

        // Fetched again on each call, so a PendingIntent cancelled by an earlier cancel call is
        // not the one handed to the alarm.
        pendingIntent = PendingIntent.getBroadcast(KandyApplication.getInstance().getAppContext(), 0, new Intent(
                pendingIntentAction), 0);

        /** one-shot alarm that wakes the device after the interval */
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pendingIntent);

        // For example, an interval of 30000 ticks 30 s after this call and then every 30 s, but
        // only the first tick that wins markFired runs the task.
        if (FeatureConfig.getBoolean2("featureEnable_send_ping_to_miniserver_by_timer")) {
            // Stops a timer left from an earlier call, so at most one timer runs per scheduler.
            cancelTimer();
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // On winning, the timer cancels the alarm so the receiver gets no broadcast,
                    // then runs the task on the Timer thread.
                    if (markFired()) {
                        LogManager.logger.debug("AlarmScheduler: Timer scheduleAtFixedRate repeatsInterval = " + interval);
                        alarmManager.cancel(pendingIntent);
                        pendingIntent.cancel();
                        task.run();
                    }
                }
            }, interval, interval);
        }
        
    }

    /**
     * Test-and-set under this instance's lock: true for the first caller after schedule, false for
     * every later one.
     */
    private synchronized boolean markFired() {
        if (fired) {
            return false;
        }
        fired = true;
        return true;
    }

    private void cancelTimer() {
        LogManager.logger.debug("AlarmScheduler: cancelTimer mTimer= " + timer);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public class SchedulerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logger.debug("WatchdogBase: onReceive() +");
            // Null only when schedule has never run on this instance.
            if (scheduledTask == null) {
                LogManager.logger.warn("TaskToRun is null. This can only occur after the process has died.");
                return;
            }

            // Runs the task on the receiver's thread before stopping the timer.
            if (markFired()) {
                
                scheduledTask.run();
                cancelTimer();
            }
        }
    }
}
