package com.ixroto.mobile.impl.utilities.concurency;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands work to the right thread: tasks to the SDK worker thread, callbacks and notifications to
 * the application's main thread.
 */
public class ThreadDispatcher {

    public ThreadDispatcher() {
    }

    public void dispatchTask(Runnable task) {
        ThreadManager.getInstance().dispatch(task);
    }

    public void dispatchCallback(Runnable callback) {
        ThreadManager.getInstance().dispatchToApp(callback);
    }

    public void dispatchNotification(Runnable notification) {
        ThreadManager.getInstance().dispatchToApp(notification);
    }

    /**
     * Posts to the given looper, which is usually the one of the thread that made the request. A
     * null looper (a thread without one) sends the callback to the main thread.
     */
    public void dispatchToThisLooper(Looper looper, Runnable callback) {
        if (looper == null) {
            dispatchCallback(callback);
        } else {
            new Handler(looper).post(callback);
        }
    }
}
