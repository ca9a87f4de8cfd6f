package com.ixroto.kandy.communication;

import com.ixroto.kandy.api.error.KandyLog;

import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * This class manages the thread pool allocation for all async methods.
 */
public final class HttpRequestMasterExecutor {

    private static HttpRequestMasterExecutor instance;

    private HttpRequestExecutor executor;

    public static synchronized void shutDown() {
        //stop the thread pool immediately.
        getInstance().executor.getExecutor().shutdownNow();
        // shutdownNow interrupts running tasks and drops queued ones. The new instance gives later
        // callers a fresh five-thread pool.
        instance = new HttpRequestMasterExecutor();
    }

    private HttpRequestMasterExecutor() {
        KandyLog.d("HttpRequestMasterExecutor", "initialize HttpRequestMasterExecutor");
        // Shared by every Async helper in HttpRequestHelper and by executeAsync for any type
        // except LOW_PRIORITY.
        final int MASTER_THREADPOOL_SIZE = 5;
        executor = new HttpRequestExecutor(MASTER_THREADPOOL_SIZE);
    }

    public static synchronized HttpRequestMasterExecutor getInstance() {
        if (instance == null) {
            instance = new HttpRequestMasterExecutor();
        }
        return instance;
    }

    /**
     * Submits a cancelable Runnable task to the master thread pool for execution.
     *
     * @param uuid the cancellation ID.
     * @param task a Runnable task to submit to the thread pool executor.
     */
    public final void cancelableExecute(UUID uuid, Runnable task) {
        // The uuid stays registered until the task completes. HttpRequestExecutor.cancel only
        // unregisters it.
        executor.cancelableExecute2(uuid, task);
    }

    /**
     * Check if an http task is still pending
     *
     * @param messageID the http task unique identifier.
     * @return true if the task is still pending, otherwise false.
     */
    public final boolean isPending(UUID messageID) {
        // False once the task has finished or been unregistered by cancel.
        return executor.isPending(messageID);
    }

    public final ExecutorService getExecutorService() {
        return executor.getExecutor();
    }

}
