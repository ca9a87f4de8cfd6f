/*
 * Drives VariableWatchdog's interval directly with ping results; the scheduler is a no-op stub, so
 * nothing is run.
 */
package com.ixroto.kandy.communication.watchdog;

import static org.junit.Assert.assertEquals;

import com.ixroto.kandy.communication.scheduler.Scheduler;

import org.junit.Test;

public class VariableWatchdogTest {

    /** A failed ping after one raise of the interval lowers it again. */
    @Test
    public void failureAfterRaiseLowersInterval() {
        VariableWatchdog watchdog = new VariableWatchdog(null, new Scheduler() {
            public void schedule(Runnable runnable, long repeatsInterval) { }
            public void cancel() { }
            public void destroy() { }
        }, null, 30 * 1000, 60 * 1000);
        watchdog.onPingSuccess();
        watchdog.onPingSuccess();
        watchdog.onPingSuccess();
        // Starting at 30000 ms, three successes are expected to raise the interval once, to 40000
        // ms; one failure then brings it back to 30000.
        assertEquals(40 * 1000, watchdog.getCurrentPingInterval());
        watchdog.onPingFailed();
        assertEquals(30 * 1000, watchdog.getCurrentPingInterval());
    }
}
