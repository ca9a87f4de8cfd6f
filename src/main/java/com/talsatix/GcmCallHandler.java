/*
 * Reacts to an incoming-call push. handleIncomingCall first stores the push data on the
 * application as waiting, then picks an action from the current application state. A created
 * session gets an alive message. A disconnected or pending-validation state reconnects. Any other
 * state starts CallService in the foreground and asks it to connect to the server.
 */
package com.talsatix;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.talsatix.log.LogManager;
import com.tortanor.CallService;

import java.util.Map;

public class GcmCallHandler {
	protected static final String TAG = "al";

	private Context context;
	private Map<String, String> pushData;
	private int retryCount = 0;

	@Nullable
	private String lastError = null;

	public GcmCallHandler(Context context, Map<String, String> data) {
		this.context = context;
		this.pushData = data;
	}

	/**
	 * handling incoming call push here
	 */
	public final void handleIncomingCall() {
		// The push is marked as waiting before the state is read, so it is stored whichever branch
		// runs below.
		KandyApplication.getInstance().setPushWaiting(pushData);
		KandyApplication.ApplicationState currentAppState = KandyApplication.getInstance().getApplicationState();

		LogManager.logger.debug("GCMHandlePushMessage: handleIncominCallMessage Current ApplicationState: " + currentAppState.toString());
		switch (currentAppState) {
		case SESSION_CREATED:
			KandyApplication.getInstance().sendAliveAfterPushMessage();
			break;
		case DISCONNECTED:
		case DISCONNECTED_FORCE:
		case PENDING_VALIDATION:
		{
			LogManager.logger.debug("GCM - we have a push for call. After gracefull termination, reconnect ...");
			KandyApplication.getInstance().reconnect();
		}
			break;
		// Every state not named in the cases above ends here, so each such state starts the
		// service.
		default:
			Intent callServiceIntent = new Intent(context, CallService.class);
			callServiceIntent.putExtra("CONNECT_TO_SERVER", true);
			KandyApplication.getInstance();
			KandyApplication.startForegroundService(context, callServiceIntent);
			break;
		}
	}
}
