package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for Play services Tasks, which no registry serves for this build. Only the members the app calls are
 * present.
 */
/**
 * Completes once, with a result or an exception; listeners added before or after completion are
 * called on the main thread.
 */
public class Task<TResult> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<OnSuccessListener<? super TResult>>();
    private final List<OnFailureListener> failureListeners = new ArrayList<OnFailureListener>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        successListeners.add(listener);
        if (complete) {
            notifyListeners();
        }
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        if (complete) {
            notifyListeners();
        }
        return this;
    }

    /**
     * Completing a second time here overwrites the outcome and notifies again, whereas the
     * library's TaskCompletionSource throws IllegalStateException once its task is complete.
     */
    public synchronized void setResult(TResult result) {
        this.result = result;
        complete = true;
        notifyListeners();
    }

    public synchronized void setException(Exception exception) {
        this.exception = exception;
        complete = true;
        notifyListeners();
    }

    private void notifyListeners() {
        final List<OnSuccessListener<? super TResult>> successes = new ArrayList<OnSuccessListener<? super TResult>>(successListeners);
        final List<OnFailureListener> failures = new ArrayList<OnFailureListener>(failureListeners);
        successListeners.clear();
        failureListeners.clear();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (exception == null) {
                    for (OnSuccessListener<? super TResult> listener : successes) {
                        listener.onSuccess(result);
                    }
                } else {
                    for (OnFailureListener listener : failures) {
                        listener.onFailure(exception);
                    }
                }
            }
        });
    }
}
