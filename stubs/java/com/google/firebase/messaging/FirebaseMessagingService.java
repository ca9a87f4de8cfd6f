package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/*
 * Stand-in for Firebase Cloud Messaging, which registries serve only as AndroidX builds that need the phone's services app. Only the members the app calls are
 * present.
 */
/**
 * Base of the service that receives push messages. No messages arrive through this stand-in; a
 * caller (or a test) may hand one to onMessageReceived.
 */
public abstract class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
