package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for Firebase Cloud Messaging, which registries serve only as AndroidX builds that need the phone's services app. Only the members the app calls are
 * present.
 */
/**
 * Base of the service that receives push messages. The phone's push service starts it with each
 * new token (action com.google.firebase.messaging.NEW_TOKEN, extra "token") and each push for its
 * token (action com.google.firebase.MESSAGING_EVENT, the push's data as extras, "from" and
 * "google.sent_time" besides): it hands each to onNewToken (the instance id keeping the token) or
 * onMessageReceived, then stops.
 */
public abstract class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
            com.google.firebase.iid.FirebaseInstanceId.tokenHanded(intent.getStringExtra("token"));
            onNewToken(intent.getStringExtra("token"));
        } else if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                if (!key.equals("from") && !key.startsWith("google.")) {
                    data.put(key, String.valueOf(extras.get(key)));
                }
            }
            onMessageReceived(new RemoteMessage(extras.getString("from"), data, extras.getLong("google.sent_time"), 0,
                    RemoteMessage.PRIORITY_UNKNOWN, RemoteMessage.PRIORITY_UNKNOWN));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
