/*
 * Foreground service driven by intent actions. START_SERVICE_ACTION builds a call-in-progress
 * notification from the "DisplayNameKey" extra and goes foreground. STOP_SERVICE_ACTION or a null
 * action removes the notification and stops the service. Every path returns START_NOT_STICKY, so
 * the system does not recreate the service after killing it.
 */
package com.talsatix;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.talsatix.log.LogManager;

public class IncomingCallService extends Service {
    private static final String TAG;

    static {
        TAG = "IncomingCallService";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification;
        String action = intent.getAction();
        if (action == null) {
            LogManager.logger.debug(IncomingCallService.TAG + ":onStartCommand: service action is null, stopping the IncomingCallService");

            stopForeground(true);
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // Any other action does nothing and leaves the service in its current state.
        switch (action) {
            case "START_SERVICE_ACTION":
                LogManager.logger.debug(IncomingCallService.TAG + ":onStartCommand: startForeground");

                String displayName = intent.getStringExtra("DisplayNameKey");
                LogManager.logger.debug(IncomingCallService.TAG + ":startForeground: displayName " + displayName);
                notification = CallNotificationHelper.buildCallInProgressNotification(this, displayName);

                // Notification id 1 is used, so a later start replaces the same notification.
                startForeground(1, notification);
                break;
            case "STOP_SERVICE_ACTION":
                LogManager.logger.debug(IncomingCallService.TAG + ":onStartCommand: stopForeground");
                stopForeground(true);
                stopSelf();
                break;
        }
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients only start the service.
        return null;
    }
}
