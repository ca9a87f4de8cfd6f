package com.google.android.gms.auth.api.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

/*
 * Stand-in for the Play services SMS Retriever API, which registries serve only as AndroidX builds that need the phone's services app. Only the members the app calls are
 * present, and smsReceived, where the phone (the test host) hands in an SMS it received.
 */
public class SmsRetrieverClient {
    /** How long a started retriever waits for an SMS, as Play services does. */
    static final long WAIT_MILLIS = 5 * 60 * 1000;

    private static Context waiting;
    private static int started;

    private final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context;
    }

    /**
     * Waits for the next SMS the phone receives, for up to five minutes; it then reaches the app in
     * an SMS_RETRIEVED_ACTION broadcast (or a TIMEOUT status one when none came).
     */
    public Task<Void> startSmsRetriever() {
        final int round;
        synchronized (SmsRetrieverClient.class) {
            waiting = context.getApplicationContext();
            round = ++started;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Context app;
                synchronized (SmsRetrieverClient.class) {
                    if (round != started || waiting == null) {
                        return;
                    }
                    app = waiting;
                    waiting = null;
                }
                broadcast(app, CommonStatusCodes.TIMEOUT, null);
            }
        }, WAIT_MILLIS);
        Task<Void> task = new Task<Void>();
        task.setResult(null);
        return task;
    }

    /**
     * The phone received an SMS: a started retriever hands it to the app that started it, once.
     * Returns whether one was waiting.
     */
    public static boolean smsReceived(String message) {
        Context app;
        synchronized (SmsRetrieverClient.class) {
            app = waiting;
            waiting = null;
        }
        if (app == null) {
            return false;
        }
        broadcast(app, CommonStatusCodes.SUCCESS, message);
        return true;
    }

    private static void broadcast(Context app, int status, String message) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(app.getPackageName());
        intent.putExtra(SmsRetriever.EXTRA_STATUS, new Status(status));
        if (message != null) {
            intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        }
        app.sendBroadcast(intent);
    }
}
