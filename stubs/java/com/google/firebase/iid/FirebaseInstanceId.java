package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

/*
 * Stand-in for Firebase Instance ID, which no registry serves for this build. Only the members the app calls are
 * present.
 */
/**
 * Keeps the last token the phone's push service handed the app's messaging service:
 * getInstanceId answers it, and fails while there is none (none handed yet, or deleted).
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private static volatile String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** The messaging service base was handed this token by the phone's push service. */
    public static void tokenHanded(String handed) {
        token = handed;
    }

    public Task<InstanceIdResult> getInstanceId() {
        Task<InstanceIdResult> task = new Task<InstanceIdResult>();
        String current = token;
        if (current == null) {
            task.setException(new IOException("SERVICE_NOT_AVAILABLE"));
        } else {
            task.setResult(() -> current);
        }
        return task;
    }

    public void deleteInstanceId() throws IOException {
        token = null;
    }
}
