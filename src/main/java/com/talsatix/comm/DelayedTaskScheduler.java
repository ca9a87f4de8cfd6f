package com.talsatix.comm;

/**
 * Delayed task scheduler interface.
 */
public interface DelayedTaskScheduler {
    /**
     * Schedules the job to be performed after the required number of milliseconds.<br/
     * Only one job can be scheduled at a time.<br/
     * In case that another job is requested to be scheduled, the currently scheduled task (if any) should be cancelled.
     *
     * @param task        the job to execute
     * @param delayMillis the delay before the task is executed
     */
    void schedule(Runnable task, long delayMillis);

    /**
     * Cancels all currently scheduled tasks (if any).
     */
    void cancel();
}
