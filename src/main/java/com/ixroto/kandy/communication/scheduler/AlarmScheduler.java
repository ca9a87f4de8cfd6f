/*
 * Runs a Runnable repeatedly through two triggers at once. One is a repeating AlarmManager alarm
 * that wakes the device and broadcasts the constructor's action to an inner receiver. The other is
 * a fixed-rate java.util.Timer that runs on its own thread. Both run the task last passed to
 * schedule. To stop, call cancel, which clears both triggers, then destroy, which only unregisters
 * the receiver.
 */
package com.ixroto.kandy.communication.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class creates a repeating alarm, together with a fixed-rate timer, that runs the
 * scheduled task.
 *
 * This class should only be used for long waits where it can be expected the screen will go black
 * in the mean time. Otherwise it's preferable to use a simple handler or timer to avoid the
 * the awake/sleep of the service.
 *
 */
@SuppressWarnings("FieldCanBeLocal")
public class AlarmScheduler implements Scheduler {

    private static final String LOG_TAG = "AlarmScheduler";

    private AlarmManager alarmManager;

    private PendingIntent pendingIntent;

    private SchedulerBroadcastReceiver receiver;

    private Timer timer;

    private Runnable task;

    public class SchedulerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            KandyLog.logDebug(LOG_TAG, "onReceive: context: " + context + " intent: " + intent);

            if (task == null) {
                KandyLog.logWarn(LOG_TAG, "TaskToRun is null. This can only occur after the " +
                        "process has died.");
                return;
            }
            task.run();
        }
    }

    /**
     * Intents with this action and request code 0 resolve to one PendingIntent, so instances built
     * with the same action share a single alarm.
     */
    public AlarmScheduler(String alarmIntentAction) {
        receiver = new SchedulerBroadcastReceiver();
        alarmManager = (AlarmManager) Kandy.getContext().getSystemService(Context.ALARM_SERVICE);

        if (pendingIntent == null) {
            Intent intent = new Intent(alarmIntentAction);
            pendingIntent = PendingIntent.getBroadcast(
                    Kandy.getContext(),
                    0,
                    intent,
                    0 // No special flags
            );
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(alarmIntentAction);
        // Because the receiver is registered at runtime, alarm broadcasts reach this instance only
        // while the process lives and until destroy runs.
        Kandy.getContext().registerReceiver(receiver, filter);
    }

    @Override
    public final void destroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered,
        // as on a second destroy, so that error is only logged.
        if (receiver != null) {
            try {
                Kandy.getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                KandyLog.logError(LOG_TAG, "destroy:  " + e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public final void schedule(final Runnable task, final long repeatsInterval) {

        KandyLog.logDebug(LOG_TAG, "schedule: runnanle: " + task + " repeatsInterval: "
                + repeatsInterval);

        this.task = task;

        // A zero or negative interval stores the task but schedules nothing, and an alarm or timer
        // from an earlier call keeps running until cancel.
        if (repeatsInterval <= 0) {
            KandyLog.logWarn(LOG_TAG, "schedule: " +
                    "repeatsInterval <= 0 Gracefull Termination disabled");
            return;
        }
        // With a 60000 ms interval the alarm fires at once and every 60 s after, while the timer
        // below first runs at 60 s. Setting an alarm with the same PendingIntent replaces the
        // previous one.
        alarmManager.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 0,
                repeatsInterval, pendingIntent);

        // Dropping the old timer first leaves a single timer running the task.
        cancelTimer();

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                KandyLog.logError(LOG_TAG,
                        "AlarmScheduler: Timer scheduleAtFixedRate repeatsInterval = " + repeatsInterval);
                task.run();
            }
        }, repeatsInterval, repeatsInterval);

    }

    private void cancelTimer() {
        KandyLog.logDebug(LOG_TAG, "cancelTimer: ");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    @Override
    public final void cancel() {
        alarmManager.cancel(pendingIntent);

        cancelTimer();
    }
}
