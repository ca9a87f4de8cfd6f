/*
 * Spaces out reconnect attempts with a growing delay and gives up after a fixed number of them.
 * Each scheduleReconnect call picks a delay from the attempt count, cancels any pending task and
 * schedules a new one on a single Timer thread. That thread then calls back onReconnectAttempt.
 * resetRetryCounter returns the strategy to the shortest delay.
 */
package com.ixroto.kandy.communication.websocket;

import com.ixroto.kandy.api.error.KandyLog;

import java.util.Timer;
import java.util.TimerTask;

public final class ReconnectStrategy {

    private static final String LOG_TAG = "KandyWebSocketReconnectStrategy";

    private static final int[] RETRY_DELAYS_MS = new int[]{
            50,         //2 times with 50 ms delay
            1_000,      //59 times with 1   sec delay
            120_000,    //repeat attempt with 2 min delay
            120_000,    //repeat attempt with 2 min delay
            120_000,    //repeat attempt with 2 min delay
            120_000,    //repeat attempt with 2 min delay
            120_000,    //repeat attempt with 2 min delay
    };

    private Timer timer;
    private int attempts;
    private TimerTask task;

    public ReconnectStrategy() {
        timer = new Timer();
    }

    public final synchronized void scheduleReconnect(final ReconnectCallback callback) {
        KandyLog.logDebug(LOG_TAG, "scheduleReconnectAttempt:  ");
        if (callback == null) {
            return;
        }

        int delay;
        // Counts 0–1 wait 50 ms, 2–60 wait 1 s and 61–65 wait 2 min, which makes 66 attempts; the
        // 67th call resets the count to 0 and aborts.
        if (attempts < 2) {
            delay = RETRY_DELAYS_MS[0];
        } else if (attempts <= 60) {
            delay = RETRY_DELAYS_MS[1];
        } else if (attempts == 61) {
            delay = RETRY_DELAYS_MS[2];
        } else if (attempts == 62) {
            delay = RETRY_DELAYS_MS[3];
        } else if (attempts == 63) {
            delay = RETRY_DELAYS_MS[4];
        } else if (attempts == 64) {
            delay = RETRY_DELAYS_MS[5];
        } else if (attempts == 65) {
            delay = RETRY_DELAYS_MS[5];
        } else {
            delay = -1;
        }

        if (delay < 0) {
            attempts = 0;
            callback.onReconnectAborted();
            return;
        }

        attempts++;

        // Only the latest request stays pending, so two failures in a row yield one attempt.
        if (task != null) {
            task.cancel();
        }
        task = new TimerTask() {
            @Override
            public void run() {
                // Clearing the field only while it still points here keeps an older task that
                // already fired from wiping a newer one.
                synchronized (ReconnectStrategy.this) {
                    if (task == this) {
                        task = null;
                    }
                }
                callback.onReconnectAttempt();
            }
        };

        timer.schedule(task, delay);
    }

    public final void resetRetryCounter() {
        KandyLog.logDebug(LOG_TAG, "resetRetryCounter:  ");
        attempts = 0;
    }
}
