package com.ixroto.kandy.communication;

import com.ixroto.kandy.api.error.KandyLog;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Wraps one fixed thread pool and tracks cancelable tasks by UUID until they finish.
 */
public final class HttpRequestExecutor {

    public static final class ExecutorType {
        public static final int MASTER = 1;
        public static final int LOW_PRIORITY = 2;

        protected ExecutorType() {
            // prevent instantiation
        }

        /**
         * values() hands out a clone, so callers cannot change this array.
         */
        static private final int ALL_TYPES[] = {MASTER, LOW_PRIORITY};

        public static int[] values() {
            return ALL_TYPES.clone();
        }
    }


    private ExecutorService executor;
    /**
     * Put and remove run under this object's lock. An entry exists from submission until its task
     * completes or cancel is called.
     */
    private HashMap<UUID, Future<?>> pendingFutures;

    public HttpRequestExecutor(int numberOfThreads) {
        executor = Executors.newFixedThreadPool(numberOfThreads);
        pendingFutures = new HashMap<>();
    }
    private synchronized void addFuture(UUID id, Future<?> future) {
        KandyLog.d("HttpRequestExecutor" ,"cancel:add() uuid: " + id.toString());
        pendingFutures.put(id, future);
    }

    /**
     * Get a thread pool.
     *
     * @return a thread pool with a fixed number of threads.
     */
    public final ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Removes the pending http task with the given unique identifier.
     *
     * @param messageId
     *            the http task unique identifier.
     */
    public final synchronized void cancel(UUID messageId) {

        // Only the map entry is dropped. Future.cancel is not called here, so a queued or running
        // task still runs.
        Future<?> messageExecutionFuture = pendingFutures.remove(messageId);

        if (messageExecutionFuture != null) {
            KandyLog.d("HttpRequestExecutor", "cancel:remove(): removed message uuid: " + messageId.toString());
        } else {
            KandyLog.d("HttpRequestExecutor", "cancel:remove() message: " + messageId.toString() + " already canceled or completed");
        }
    }

    public final synchronized void cancelableExecute2(final UUID uuid, final Runnable runnable) {

        Runnable mRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The task unregisters itself after run returns, so isPending turns false on
                // completion. If run throws, cancel is skipped and the entry stays.
                runnable.run();
                KandyLog.d("HttpRequestExecutor","cancelableExecute(): run: on Thread: " + Thread.currentThread().getId() + " For message: " + uuid.toString());
                cancel(uuid);
            }
        };

        Future<?> future = executor.submit(mRunnable);
        addFuture(uuid, future);
    }

    /**
     * Check if an http task is still pending
     *
     * @param messageID
     *            the http task unique identifier.
     * @return true if the task is still pending, otherwise false.
     */
    public final synchronized boolean isPending(UUID messageID) {
        // A null id returns false.
        return messageID != null && pendingFutures.get(messageID) != null;
    }
}
