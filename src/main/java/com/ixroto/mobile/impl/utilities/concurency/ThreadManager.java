package com.ixroto.mobile.impl.utilities.concurency;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Owns the SDK worker thread. SDK state is changed on that thread only; application callbacks go
 * to the main thread.
 */
public final class ThreadManager {

    private static final String WORKER_THREAD_NAME = "MobileSDKWorker";

    private static ThreadManager instance;

    private final HandlerThread workerThread;
    private final Handler workerHandler;
    private final Handler appHandler;

    private ThreadManager() {
        workerThread = new HandlerThread(WORKER_THREAD_NAME);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        appHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized ThreadManager getInstance() {
        if (instance == null) {
            instance = new ThreadManager();
        }
        return instance;
    }

    /**
     * Runs the task on the worker thread, after the tasks already queued there.
     */
    public void dispatch(Runnable task) {
        workerHandler.post(task);
    }

    /**
     * Runs the task on the application's main thread: at once when called there (VideoView waits
     * on the main thread for its renderer to be added), else posted.
     */
    public void dispatchToApp(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            appHandler.post(task);
        }
    }

    public boolean isCurrentWorkerThread() {
        return Thread.currentThread() == workerThread;
    }
}
