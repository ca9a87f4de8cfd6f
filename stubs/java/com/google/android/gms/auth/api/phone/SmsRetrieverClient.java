package com.google.android.gms.auth.api.phone;

import android.content.Context;

import com.google.android.gms.tasks.Task;

/*
 * Stand-in for the Play services SMS Retriever API (starts and delivers nothing by itself), which no registry serves for this build. Only the members the app calls are
 * present.
 */
public class SmsRetrieverClient {
    private final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context;
    }

    /**
     * Without Play services no SMS is watched for, so the task fails.
     */
    public Task<Void> startSmsRetriever() {
        Task<Void> task = new Task<Void>();
        task.setException(new IllegalStateException("SMS Retriever is not available"));
        return task;
    }
}
