package com.ixroto.kandy.communication.watchdog;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.communication.JsonCallback;
import com.ixroto.kandy.communication.scheduler.Scheduler;

/**
 * WatchdogBase that decreases the Ping interval and locks it when a ping fails,
 * and increases the Ping interval after 3 consecutive successful pings until the maximum is reached.
 */
public final class VariableWatchdog extends WatchdogBase {
    /**
     * Counts failures toward failThreshold. It is reset to zero by lockInterval and after a full
     * round of successes.
     */
    private int failCount;
    private final int failThreshold = 3;
    private final int successThreshold = 3;
    private int successCount;
    private int pingInterval;
    int intervalStep;
    int maxInterval;
    int minInterval;
    private boolean locked;

    /**
     * Constructor for VariableWatchdog
     * @param jsonCallback the Callback that sends the ping {@link com.ixroto.kandy.communication.JsonCallback#onResponse(org.json.JSONObject)}
     * @param scheduler the scheduler that will handle @param pingMessage scheduled repetition {@link com.ixroto.kandy.communication.scheduler.Scheduler}
     * @param pingMessage the ping message {@link com.ixroto.kandy.api.services.chats.OutgoingMessage} that will be sent to @param jsonCallback to send over the network
     * @param currentInterval the initial ping interval, also used as the minimum
     * @param maxInterval the maximum ping interval
     */
    public VariableWatchdog(final JsonCallback jsonCallback, final Scheduler scheduler, final OutgoingMessage pingMessage, int currentInterval, int maxInterval) {
        super(jsonCallback, scheduler, pingMessage);
        KandyLog.logDebug("VariableWatchdog", "watch dog creation");
        // The starting interval is also the floor that lockInterval will not go below.
        pingInterval = currentInterval;
        // The first increase adds 10000 ms. After that the step becomes the new interval, so a
        // 20000 ms start with a 120000 ms maximum goes to 30000, then 60000, then is capped at
        // 120000.
        intervalStep = 10 * 1000;
        this.maxInterval = maxInterval;
        minInterval = currentInterval;
        locked = false;
    }


    @Override
    protected final int getCurrentPingInterval() {
        KandyLog.logDebug("VariableWatchdog", "getCurrentPingInterval: " + pingInterval);
        return pingInterval;
    }

    @Override
    public final synchronized void runPinger() {
        KandyLog.logDebug("VariableWatchdog", "Watchdog: runPinger");
        // The scheduled task can still fire after a pause, so no ping is sent while paused.
        if (paused) {
            KandyLog.logWarn("VariableWatchdog", "Watchdog: runPinger: WD is paused. Not sending Ping..");
            return;
        }
        super.runPinger();
    }


    /**
     * Marks the interval locked and lowers it by one step, to no less than minInterval. With both
     * interval and step at 60000 ms, the result of 0 is below the minimum, so the interval goes to
     * minInterval.
     */
    private void lockInterval() {
        locked = true;
        if (pingInterval > minInterval) {
            pingInterval = Math.max(pingInterval-intervalStep, minInterval);
            KandyLog.logVerbose("VariableWatchdog", "VariableWatchdog: lockInterval: FailsCounter=" + failCount + " . Decreasing interval to " + pingInterval);
        } else {
            //current interval does not change
            KandyLog.logVerbose("VariableWatchdog", "VariableWatchdog: lockInterval: FailsCounter=" + failCount + " .  but current interval(" + pingInterval + ") can not be decreased below the minimum");

        }
        failCount = 0;
    }

    @Override
    protected final void onPingFailed() {
        KandyLog.logWarn("VariableWatchdog", "VariableWatchdog: onPingFailed: Locking ..");
        // Every failure locks the interval, so later successes no longer raise it. Nothing in this
        // class clears locked.
        lockInterval();
        if (!locked) {
            failCount++;
            if (failCount >= failThreshold) {
                //reduce ping interval
                lockInterval();
            } else {
                KandyLog.logVerbose("VariableWatchdog", "VariableWatchdog: onConnectionError: FailsCounter=" + failCount );
            }
        }
        super.onPingFailed();
    }

    @Override
    protected final void onPingSuccess() {
        KandyLog.logVerbose("VariableWatchdog", "VariableWatchdog: onPingSuccess:");
        // During a call the interval is forced to 5000 ms. No ping is scheduled here, so the value
        // takes effect the next time getCurrentPingInterval is read.
        if (inCall) {
            KandyLog.logVerbose("VariableWatchdog", "VariableWatchdog: Ping Success: Watchdog is in call status the interval wont change");
            pingInterval = 5000;
        } else {

            if (!locked) {
                KandyLog.logVerbose("VariableWatchdog", "VariableWatchdog: SuccessCounter");
                successCount++;
                if (successCount >= successThreshold) {
                    failCount = 0;
                    // Reaching the maximum locks the interval there.
                    if (pingInterval == maxInterval) {
                        KandyLog.logVerbose("VariableWatchdog", "VariableWatchdog: Maximum has succeeded locking on " + pingInterval);
                        locked = true;
                    } else {
                        if (pingInterval + intervalStep >= maxInterval) {
                            pingInterval = maxInterval;
                        } else {
                            pingInterval = (pingInterval + intervalStep);
                            intervalStep = pingInterval;
                        }
                        KandyLog.logVerbose("VariableWatchdog", "VariableWatchdog: SuccessCounter=" + successCount + " . Increasing interval to " + pingInterval);
                        // The success that triggered the increase counts as the first of the next
                        // round, so two more are needed.
                        successCount = 1;
                        // Reschedules with the new interval instead of keeping the old delay.
                        schedulePing(pingInterval);
                    }
                } else {
                    KandyLog.logVerbose("VariableWatchdog", "VariableWatchdog: SuccessCounter=" + successCount);
                }
            } else {
                KandyLog.logVerbose("VariableWatchdog", "VariableWatchdog: onPingSuccess: Watchdog is locked. current interval=" + pingInterval);
            }
        }
        // Listeners are told of every success, whether or not the interval is locked.
        super.onPingSuccess();
    }


}
