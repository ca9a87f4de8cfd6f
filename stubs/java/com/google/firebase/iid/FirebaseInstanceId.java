package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

/*
 * Stand-in for Firebase Instance ID, which no registry serves for this build. Only the members the app calls are
 * present.
 */
/**
 * Without Firebase no token can be obtained, so getInstanceId fails.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        Task<InstanceIdResult> task = new Task<InstanceIdResult>();
        task.setException(new IOException("SERVICE_NOT_AVAILABLE"));
        return task;
    }

    public void deleteInstanceId() throws IOException {
    }
}
