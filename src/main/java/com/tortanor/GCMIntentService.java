/*
 * Receives Firebase Cloud Messaging callbacks and manages push registration with the Kandy
 * presence service. Incoming messages are logged and their data payload handed to a PushManager.
 * New tokens are reported to analytics and sent to the server when Google push is enabled. The
 * static helpers send a registration id to the server, and on unregister they send an empty id and
 * delete the Firebase instance ID.
 */
package com.tortanor;

import android.support.annotation.NonNull;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.push.PushProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talsatix.KandyApplication;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.push.PushManager;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class GCMIntentService extends FirebaseMessagingService {

	private static final String TAG = GCMIntentService.class.getSimpleName();
	/**
	 * One PushManager per service instance; its context is set before each message is handed over.
	 */
	PushManager pushHandler = new PushManager();

	/**
	 * Sends report event for push service via Google analytics manager
     */
	private static void reportPushEvent(@NonNull CallEvent event, String value) {
		GoogleAnalyticsManager analyticsReporter = KandyApplication.getInstance().getAnalyticsReporter();
		// Reporting is skipped when the application has no analytics reporter.
		if (analyticsReporter != null) {
			analyticsReporter.sendEventByType(ReportCategory.GCM_PUSH_SERVICE, event, value, 0);
		}
	}

	@Override
	public final void onMessageReceived(@NonNull RemoteMessage remoteMessage) {


		// Messages are dropped whenever isWifiOnlyEnabled returns false.
		if (!FringConnectionManager.isWifiOnlyEnabled()) {
			LogManager.logger.debug("GCM (onMessageReceived) - WiFiOnly message ignored");
			return;
		}

		pushHandler.setContext(getApplicationContext());

		// resetMessageLog runs only when the Kandy SDK has no context yet, as in
		// CallService.onCreate.
		if (Kandy.getContext() == null) {
			LogManager.logger.debug("GCMIntentService:onMessageReceived: initKandySDK INIT");
			KandyApplication.getInstance().resetMessageLog();
		}

		// Used only to print the sent time in the log line below; getSentTime is in milliseconds
		// since the epoch.
		java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("dd-MM-yyyy hh:mm:ss.SSS",Locale.getDefault());

		LogManager.logger.debug("GCM (onMessageReceived) - Fring client received a push event from server " + remoteMessage.getData() + " from: " + remoteMessage.getFrom() + " Priority(Actual/Original): "
		+ remoteMessage.getPriority() + "/" + remoteMessage.getOriginalPriority() + " TTL: " + remoteMessage.getTtl() + " Sent time: " + df.format(new java.util.Date(remoteMessage.getSentTime())));

		Map<String, String> payload = remoteMessage.getData();
		pushHandler.onMessageReceived(payload);
    }

	/**
	 * Called with a new token: reports it and sends it to the server when Google push is enabled.
	 */
	@Override
	public final void onNewToken(String newToken) {
		if (FeatureConfig.getBoolean2("featureEnable_supportGooglePush")) {
			LogManager.logger.debug(TAG + ":onNewToken Refreshed token: " + newToken);
			reportPushEvent(CallEvent.GCM_PUSH_REGISTER, newToken);
			GCMIntentService.sendPushRegistrationId(newToken, PushProvider.FCM);
		}
	}

	public static void unregisterFcm() {
		// The token lookup is asynchronous and only feeds the analytics report; the empty id below
		// is sent without waiting for it.
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(result -> {
			String token = result.getToken();
			LogManager.logger.debug(TAG + ": unregisterFcm() for token: " + token);
			reportPushEvent(CallEvent.GCM_PUSH_UNREGISTER, token);
		});

		sendPushRegistrationId("", PushProvider.FCM);

		// deleteInstanceId blocks on network I/O, so it runs on its own thread; a failure is only
		// logged.
		new Thread(() -> {
			try {
				FirebaseInstanceId.getInstance().deleteInstanceId();
				LogManager.logger.debug(TAG + ": unregisterFcm() succeed");
			} catch (IOException e) {
				e.printStackTrace();
				LogManager.logger.warn(TAG + ":unregisterFcm():deleteInstanceId() exception: " + e.getMessage());
			}
		}).start();
	}

	public static void sendPushRegistrationId(String pushId, PushProvider pushProvider) {
		// The provider's toString() is sent as the provider name, and both outcomes are only
		// logged.
		Kandy.getPresenceService().getPushService().sendNotification(pushId, pushProvider.toString(), new VoidCallback() {
			@Override
			public void onResult() {
				LogManager.logger.debug(TAG + ":sendPushRegistrationIdToServer(...).new KandyResponseListener() {...}:onRequestSucceded: " );

			}

			@Override
			public void handleEvent(int err, String errorText) {
				LogManager.logger.error(TAG + ":sendPushRegistrationIdToServer(...).new KandyResponseListener() {...}:onRequestFailed: responseCode: " +
						err + " err: " + errorText);

			}
		});
	}
}
