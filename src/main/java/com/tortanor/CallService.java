/*
 * Runs the application's background work as an Android service. onCreate prepares the shared
 * application and SDK contexts, starts the remote configuration read, may request a country code
 * for a user not yet validated, and registers an SMS content observer that onDestroy removes. Each
 * onStartCommand briefly runs in the foreground on Android O and later and records whether a
 * server connection was requested. When the application is in the NOT_STARTED state, it starts it
 * on a separate thread that then either connects or forces the DISCONNECTED state. A
 * "start_fring_app" extra also opens the splash screen.
 */
package com.tortanor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.ixroto.kandy.api.Kandy;
import com.talsatix.R;
import com.talsatix.KandyApplication;
import com.talsatix.chat.OutgoingSmsObserver;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.config.ConfigSyncState;
import com.talsatix.config.FeatureConfig;
import com.talsatix.framework.ConfigStore;
import com.talsatix.log.LogManager;
import com.talsatix.ui.register.CountryCodeTask;
import com.tortanor.ui.SplashActivity;

public class CallService extends Service {

    private static final String TAG = CallService.class.getSimpleName();
    /**
     * Sticky across start commands: it is set once any intent carries the CONNECT_TO_SERVER key,
     * and cleared only when the init thread runs the startup. It is read and written on both the
     * main thread and the init thread.
     */
    private boolean connectToServer = false;
    /**
     * Non-null only while registered; onDestroy uses it to unregister.
     */
    private ContentObserver smsObserver;

    @Override
    public void onCreate() {

        LogManager.logger.debug("Callservice: onCreate");

        KandyApplication.getInstance().setApplicationContext(getApplicationContext());

        // The service starts the app's work: the remote configuration is pulled now, off the main
        // thread (the application's start only loaded the last read time).
        ConfigStore.getManager(ConfigSyncState.FIRST_STATE).readConfigurationIfNeededAsync();

        // Make sure that Kandy App has app context
        if (KandyApplication.getInstance().getAppContext() == null) {
            KandyApplication.getInstance().setAppContext(getApplicationContext());
        }


        // The content resolver is filled only when none is set yet, so an earlier value is kept.
        if (KandyApplication.getInstance().getContentResolver() == null) {
            KandyApplication.getInstance().setContentResolver(this.getContentResolver());
        }

        // Make sure that Kandy SDK has context
        if (Kandy.getContext() == null) {
            LogManager.logger.debug("CallService:onCreate:  Kandy.getApplicationContext() == nul calling KandyManager.getInstance().initializeKandySDK");

            // Called only when the Kandy SDK has no context yet.
            KandyApplication.getInstance().resetMessageLog();
        }

        if (!KandyApplication.isUserValidated()) {
            boolean isCountryRecognizerEnabled = FeatureConfig.getBoolean2("featureEnable_countryRecognizerService");
            boolean isWifiOnlyOnRegistrationEnabled = FringConnectionManager.isFeatureAllowed("featureEnable_wifiOnlyOnRegistration");
            if (isCountryRecognizerEnabled && isWifiOnlyOnRegistrationEnabled) {
                CountryCodeTask countryCodeTask = new CountryCodeTask();
                countryCodeTask.requestCountryCode();
            }
        }

        if (FeatureConfig.getBoolean2("featureEnable_listenAndAddNativeSMS") || FeatureConfig.getBoolean2("featureEnable_listenAndAddOutgoingNativeSMS")) {
            Uri uri = Uri.parse("content://sms");
            smsObserver = OutgoingSmsObserver.getInstance(new Handler());
            this.getContentResolver().registerContentObserver(uri,
                    true, smsObserver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogManager.logger.debug(TAG + "onStartCommand");

        // On Android O and later, a service started with startForegroundService must call
        // startForeground soon after it starts, or the system raises an error. The low-importance
        // channel and ongoing notification exist for that call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogManager.logger.debug(TAG + ":getNotification create notification while starting foreground service");
            NotificationChannel channel = new NotificationChannel("app_background",
                    KandyApplication.getInstance().getResourceString(R.string.badge_other_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            assert notificationManager != null;
            notificationManager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, "app_background")
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_stat_notify_fring)
                    .setContentTitle(getString(R.string.foreground_service_active))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build();
            LogManager.logger.debug(TAG + ":startForeground");
            // Notification id 1 identifies the ongoing notification; stopForeground(true) at the
            // end of this method removes it again.
            startForeground(1, notification);
        }

        Bundle finalBundle = null;
        if (intent != null) {
            finalBundle = intent.getExtras();
        }
        if (finalBundle != null) {
            LogManager.logger.debug(TAG + "onStartCommand mConnectToServer=" + connectToServer + " finalBundle.containsKey(CONNECT_TO_SERVER)=" + finalBundle.containsKey("CONNECT_TO_SERVER"));
            // Only the presence of the key counts, not its value; OnUpgradeReceiver, for example,
            // puts true there.
            connectToServer = connectToServer || finalBundle.containsKey("CONNECT_TO_SERVER");
        } else {
            LogManager.logger.debug(TAG + "onStartCommand finalBundle is null");
        }

        // Runs startApplication off the main thread. The lock on the service instance serializes
        // such threads, and the state is checked again inside the lock before starting.
        Thread initAppThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (CallService.this) {
                    if (KandyApplication.getInstance().getApplicationState() == KandyApplication.ApplicationState.NOT_STARTED) {
                        // Gives this new thread a Looper so that code run on it can create
                        // Handlers. prepare may be called only once per thread, which holds
                        // because each command builds a new thread.
                        Looper.prepare();
                        if (!KandyApplication.getInstance().startApplication()) {
                            LogManager.logger.warn(TAG + ":onStartCommand: " + "Application could not be started");
                            return;
                        }
                        // Example: with featuredisable_connectOnServiceStart on and no
                        // CONNECT_TO_SERVER seen, the application is started but left
                        // DISCONNECTED. If the key was seen or the flag is off, the flag is
                        // cleared and runStartup runs.
                        if (FeatureConfig.getBoolean2("featuredisable_connectOnServiceStart") && !connectToServer) {
                            LogManager.logger.debug(TAG + "onStartCommand set back toDISCONNECTED");
                            KandyApplication.getInstance().forceStatus(KandyApplication.ApplicationState.DISCONNECTED);
                        } else {
                            connectToServer = false;
                            LogManager.logger.debug(TAG + "onStartCommand CONNECT_TO_SERVER");
                            KandyApplication.getInstance().runStartup();
                        }
                    } else {
                        LogManager.logger.debug(TAG + "onStartCommand Application can not started");
                        LogManager.logger.debug(TAG + "onStartCommand Application Current State: " + KandyApplication.getInstance().getApplicationState().toString());
                    }
                }
            }
        });

        // if the application isn't running start it in the background with high priority
        if (KandyApplication.getInstance().getApplicationState() == KandyApplication.ApplicationState.NOT_STARTED) {
            LogManager.logger.debug(TAG + "onStartCommand Application not started");
            initAppThread.setName("Application init");
            initAppThread.setPriority(Thread.MAX_PRIORITY);
            LogManager.logger.debug(TAG + "onStartCommand  Application is now starting");
            initAppThread.start();
        }

        // open the splash screen when asked to
        if (finalBundle != null && finalBundle.containsKey("start_fring_app")) {
            Intent i = new Intent(this, SplashActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

        // Leaves the foreground state at the end of the same call and removes the notification;
        // the init thread may still be running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogManager.logger.debug(TAG + ":onStartCommand: " + "stopForeground");
            stopForeground(true);
        }

        // The default Service result, which asks the system to restart the service after it is
        // killed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogManager.logger.debug(TAG + ":onDestroy");
        if (smsObserver != null) {
            this.getContentResolver().unregisterContentObserver(smsObserver);
            smsObserver = null;
        }
        // The same foreground cleanup as in onStartCommand, for a service destroyed while still in
        // the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogManager.logger.debug(TAG + ":onStartCommand: " + "stopForeground");
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
