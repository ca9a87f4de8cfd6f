/*
 * Handles notification broadcasts after rejecting null intents and intents without an action. If
 * the application is not ready, it starts CallService in the foreground and stores the incoming
 * intent through setPendingIntent. A click action is then passed to the settings manager's
 * EventNotifier whenever one exists at that point.
 */
package com.tortanor.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.event.EventNotifier;
import com.talsatix.log.LogManager;
import com.tortanor.CallService;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(@NonNull Context context, @Nullable Intent intent) {

        LogManager.logger.debug("NotificationReceiver:onReceive " + intent );

        if(intent==null){
            LogManager.logger.error("NotificationReceiver:onReceive the intent is null");
            return;
        }

        String action= intent.getAction();

        if(action==null) {
            LogManager.logger.error("NotificationReceiver:onReceive the action is null");
            return;
        }
        LogManager.logger.debug("NotificationReceiver:onReceive Action=" + action );

        Context notificationContext = KandyApplication.getInstance().getAppContext();
        EventNotifier eventsAdapter = KandyApplication.getInstance().getSettingsManager();

        // The app counts as ready only when it has a context, a settings manager, and a state
        // declared after STARTED. Enum compareTo follows declaration order, so STARTED itself is
        // still not ready.
        if (notificationContext != null && eventsAdapter != null && KandyApplication.getInstance().getApplicationState().compareTo(KandyApplication.ApplicationState.STARTED) > 0) {
            if (action.equals(EventNotifier.CLEAR_ACTION)) {
                //nothing...
            }
        } else {
            LogManager.logger.warning("NotificationReceiver:onReceive Notification clicked but the application is not ready. " +
                    KandyApplication.getInstance().getApplicationState() +
                    " context=" + notificationContext + " EventsAdapter=" + eventsAdapter);

            Intent startIntent = new Intent(context, CallService.class);
            // The start_fring_app extra is set to true on the CallService start intent.
            startIntent.putExtra("start_fring_app", true);

            KandyApplication.getInstance().startForegroundService(context, startIntent);
            KandyApplication.getInstance().setPendingIntent(intent);
        }
        // The settings manager is looked up again, so a click is forwarded whenever one is present
        // now. That holds even on the not-ready path: if the adapter existed but the state was not
        // past STARTED, the intent is both stored as pending and handled here.
        eventsAdapter = KandyApplication.getInstance().getSettingsManager();

        if (action.equals(EventNotifier.CLICK_ACTION)&&(eventsAdapter!=null)) {
            LogManager.logger.info("NotificationReceiver:onReceive:  EventsAdapter.NOTIFICATION_CLICK_INTENT ");
            eventsAdapter.handleNotificationClicked( intent);
        }
    }
}
