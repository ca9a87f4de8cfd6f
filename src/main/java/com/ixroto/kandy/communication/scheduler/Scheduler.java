/*
 * Contract for running a task repeatedly and stopping it.
 */
package com.ixroto.kandy.communication.scheduler;

public interface Scheduler {

    void schedule(Runnable runnable, long repeatsInterval);

    void cancel();

    void destroy();
}
