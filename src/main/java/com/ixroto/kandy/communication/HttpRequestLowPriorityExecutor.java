/*
 * Holds one lazily created three-thread pool for low-priority HTTP tasks, reached through
 * getInstance. shutDown stops that pool and swaps in a new instance.
 */
package com.ixroto.kandy.communication;

import com.ixroto.kandy.api.error.KandyLog;

import java.util.concurrent.ExecutorService;

public final class HttpRequestLowPriorityExecutor {

    private static HttpRequestLowPriorityExecutor instance;
    private HttpRequestExecutor executor;

    /**
     * Holds the class lock, as getInstance does, so the stopped instance is replaced before
     * another caller can fetch it. Queued tasks are dropped, running ones are interrupted, and the
     * new pool starts empty.
     */
    public static synchronized void shutDown() {
        //stop the thread pool immediately.
        getInstance().executor.getExecutor().shutdownNow();
        instance = new HttpRequestLowPriorityExecutor();
    }

    private HttpRequestLowPriorityExecutor() {
        KandyLog.d("HttpRequestLowPriorityExecutor", "initialize HttpRequestLowPriorityExecutor");
        final int LOW_PRIORITY_THREADPOOL_SIZE = 3;
        executor = new HttpRequestExecutor(LOW_PRIORITY_THREADPOOL_SIZE);
    }

    public static synchronized HttpRequestLowPriorityExecutor getInstance() {
        if (instance == null) {
            instance = new HttpRequestLowPriorityExecutor();
        }
        return instance;
    }

    public final ExecutorService getExecutorService() {
        return executor.getExecutor();
    }

}
