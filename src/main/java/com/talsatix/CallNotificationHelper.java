/*
 * Builds the ongoing, high-priority notification for an incoming call. Reject and accept actions
 * each open the audio call screen with their own action string, and a full-screen intent opens the
 * same screen. On Android O and above it first registers the call channel that the builder posts
 * to. isFullScreenRestricted reports whether the device is on Android Q or above while the push
 * handler sees no visible activity.
 */
package com.talsatix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationCompat;

import com.talsatix.camera.CallUiState;
import com.talsatix.log.LogManager;
import com.tortanor.ui.AudioCallScreenActivity;

import java.util.Locale;

public class CallNotificationHelper {

    private static final String TAG = "az";

    static Notification buildCallInProgressNotification(final Context context, String displayName) {
        LogManager.logger.debug(TAG + ":getCallInProgressNotification building notification");

        // Channels exist only from Android O on; re-creating an existing channel id does not add a
        // second channel, so doing this for every notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("call_channel", context.getString(R.string.badge_call_channel_name), NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        final Intent notificationIntent = new Intent(context, AudioCallScreenActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The screen receives the incoming-call UI state minus one under the key ui_state.
        notificationIntent.putExtra("ui_state", CallUiState.INCOMING_CALL - 1);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "call_channel");

        // Set Icon
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_fring);

        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setOngoing(true);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setContentTitle(displayName);

        final String content = context.getString(R.string.notification_incoming_call_content);
        mBuilder.setContentText(String.format(Locale.getDefault(), content, displayName));

        mBuilder.addAction(buildCallAction(context, "CALL_REJECT", R.drawable.ic_jog_dial_decline, R.string.reject_call));
        // The accept label depends on the call manager: with more than one call it uses the
        // hold-and-accept text, otherwise the plain accept text.
        mBuilder.addAction(buildCallAction(context, "CALL_ACCEPT", R.drawable.ic_jog_dial_answer, KandyApplication.getInstance().getCallManager().hasMultipleCalls() ? R.string.active_call_hold_and_accept : R.string.accept_title));

        LogManager.logger.debug(TAG + ":getCallInProgressNotification: call activity restricted. Set priority high");
        // The full-screen intent reuses the content intent, so a tap and a full-screen launch open
        // the same screen with the same extras.
        mBuilder.setFullScreenIntent(resultPendingIntent, true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setCategory(NotificationCompat.CATEGORY_CALL);
        return mBuilder.build();
    }

    /**
     * Each action intent sets only its action string; the different actions keep the two
     * PendingIntents distinct even though both use request code 0.
     */
    private static NotificationCompat.Action buildCallAction(@NonNull Context m_Context, @NonNull String action, @DrawableRes int iconRes, @StringRes int titleRes) {
        Intent actionIntent = new Intent(m_Context, AudioCallScreenActivity.class);
        actionIntent.setAction(action);
        PendingIntent contentIntent = PendingIntent.getActivity(m_Context, 0, actionIntent, 0);
        return new NotificationCompat.Action(iconRes, m_Context.getString(titleRes), contentIntent);
    }

    /**
     * Always false below Android Q; from Q on it is true only while the push handler reports no
     * visible activity.
     */
    public static boolean isFullScreenRestricted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !KandyApplication.getInstance().getPushHandler().isActivityVisible();
    }

}
