/*
 * Wraps a notification channel picked from Config and relays its messages and state changes to the
 * given listener through the ThreadManager dispatcher. For the WebSocket type, the channel reports
 * back to this object first. connect() creates the timer before opening the channel, and
 * disconnect() cancels and nulls it, so a null timer stops reconnects. disconnect() dereferences
 * the timer, so it needs a prior connect(). Repeated state reports are dropped, except a repeated
 * DISCONNECTED, which schedules connect() one second later.
 */
package com.ixroto.mobile;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.impl.utilities.Config;
import com.ixroto.mobile.impl.utilities.concurency.ThreadManager;

import java.util.Timer;
import java.util.TimerTask;

/*package */final class NotificationComponent implements NotificationListener {

	private NotificationChannel						channel;
	private NotificationListener					listener;
	private Timer									notificationTimer				= null;
	/**
	 * Starts as DISCONNECTED, so a DISCONNECTED report after connect() but before any CONNECTED (a
	 * failed first attempt) counts as repeated and schedules a reconnect.
	 */
	private NotificationState						state							= NotificationState.DISCONNECTED;

	// Group: Constructors
	NotificationComponent(NotificationListener listener) {
		this.listener = listener;
		// Only the WebSocket channel gets this object as its listener; the default channel is
		// built without one.
		channel = Config.notificationType == Constants.NotificationType.WebSocket ? new WebSocketNotificationChannel(this) : new DefaultNotificationChannel();
	}

	// Group: Operations
	final void connect() {
		LogManager.log(Constants.LogLevel.TRACE, "NotificationManager.NotificationComponent", "NotificationComponent is connecting");
		notificationTimer = new Timer();
		channel.connect();
	}

	final void disconnect() {
		LogManager.log(Constants.LogLevel.TRACE, "NotificationManager.NotificationComponent", "NotificationComponent is disconnecting");
		notificationTimer.cancel();
		notificationTimer = null;
		channel.disconnect();
	}

	final boolean isConnected() {
		return channel.isConnected();
	}

	/**
	 * Does nothing unless the channel is the WebSocket one.
	 */
	final void pingIfAlive() {
		if (channel instanceof WebSocketNotificationChannel) {
			((WebSocketNotificationChannel) channel).sendPing();
		}
	}

	@Override
	public final void onMessageReceived(final String message) {
		ThreadManager.getInstance().dispatch(new Runnable() {

			@Override
			public final void run() {
				if (listener != null) {
					listener.onMessageReceived(message);
				}
			}
		});
	}

	@Override
	public final void onNotificationStatusChanged(NotificationComponent notificationManager, final NotificationState newState) {
		if (state == newState) {
			// A repeated disconnect while still connected schedules a reconnect
			if (newState == NotificationState.DISCONNECTED) {
				// The timer is null only after disconnect() or before any connect(), which is how
				// a deliberate disconnect avoids the retry.
				if (notificationTimer == null) {
					return;
				}
				LogManager.log(Constants.LogLevel.INFO, "NotificationManager.NotificationComponent", "Will reconnect after 1 sec");
				notificationTimer = new Timer();
				notificationTimer.schedule(new TimerTask() {

					@Override
					public final void run() {
						connect();
					}
				}, 1000);
			}
			return;
		}

		// The state is updated before the dispatch, so the next report is compared against the new
		// state.
		state = newState;

		ThreadManager.getInstance().dispatch(new Runnable() {
			@Override
			public final void run() {
				LogManager.log(Constants.LogLevel.INFO, "NotificationManager.NotificationComponent", "NotificationComponent new state " + newState);
				if (listener != null) {
					listener.onNotificationStatusChanged(NotificationComponent.this, newState);
				}
			}
		});
	}
}
