/*
 * Implements the notification channel over a Java-WebSocket client. connect() runs on the
 * ThreadManager dispatcher and creates a client only when none exists or the last one has closed.
 * The client's callbacks dispatch opens and messages to the listener and report closes as a state
 * after 100 ms. The field is volatile, and each reader copies it to a local first, so a concurrent
 * disconnect that nulls it cannot break a check followed by use.
 */
package com.ixroto.mobile;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.impl.utilities.Config;
import com.ixroto.mobile.impl.utilities.concurency.ThreadManager;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

final class WebSocketNotificationChannel extends NotificationChannel {

	// Group: members
	String								tag			= "NotificationEngine.WebSocket";
	NotificationListener				listener;
	private volatile BaseWebSocketClient	webSocket	= null;

	// Group: Constructors
	WebSocketNotificationChannel(NotificationListener listener) {
		this.listener = listener;
	}

	// Group: Operations
	@Override
	final void connect() {
		ThreadManager.getInstance().dispatch(new Runnable() {
			@Override
			public final void run() {

				// An open or still-connecting client makes connect() a logged no-op, so repeated
				// calls from the reconnect timer do not stack clients.
				if (webSocket == null || webSocket.isClosed()) {
					LogManager.log(Constants.LogLevel.INFO, tag, "Creating WebSocket");
					String url = Config.getNotificationUrl();
					webSocket = new BaseWebSocketClient(URI.create(url)) {
						@Override
						public final void onOpen(ServerHandshake handshakedata) {
							resetIdleTimer();
							ThreadManager.getInstance().dispatch(new Runnable() {

								@Override
								public final void run() {
									// The source here is null; NotificationComponent passes its
									// own reference as source when it forwards.
									listener.onNotificationStatusChanged(null, NotificationState.CONNECTED);
								}
							});
						}

						@Override
						public final void onMessage(final String message) {
							resetIdleTimer();
							ThreadManager.getInstance().dispatch(new Runnable() {

								@Override
								public final void run() {
									listener.onMessageReceived(message);
								}
							});
						}

						@Override
						public final void onClose(final int code, final String reason, boolean remote) {
							LogManager.log(Constants.LogLevel.INFO, tag, "WebSocket(" + connectionId + ") is closed with code " + code + " reason " + reason + " remote " + remote);
							// A one-shot timer whose task cancels it, which ends the timer thread
							// once the close has been reported.
							final Timer t = new Timer();
							t.schedule(new TimerTask() {

								@Override
								public final void run() {
									LogManager.log(Constants.LogLevel.TRACE, tag, "WebSocket on close with code:" + code);
									resetTrafficTimer(0L);
									// Normal and abnormal closes report DISCONNECTED, any other code FAILED
									NotificationState newState = NotificationState.FAILED;
									// A local disconnect() closes with 1000 (NORMAL), and code
									// 1006 (ABNORMAL_CLOSE) also gives DISCONNECTED, which
									// NotificationComponent may retry. Code 1002 gives FAILED,
									// which it does not retry.
									if (code == CloseFrame.NORMAL) {
										newState = NotificationState.DISCONNECTED;
									}
									if (code == CloseFrame.ABNORMAL_CLOSE) {
										newState = NotificationState.DISCONNECTED;
									}
									listener.onNotificationStatusChanged(null, newState);
									t.cancel();
								}
							}, 100);
						}

						@Override
						public final void onError(Exception ex) {
							// Only logs; the listener learns of state changes through onOpen and
							// onClose alone.
							LogManager.log(Constants.LogLevel.ERROR, tag, "WebSocket(" + connectionId + ") connection error: " + ex.getMessage());
						}
					};
				}
				else {
					LogManager.log(Constants.LogLevel.WARNING, tag, "Already has a websocket in state: " + webSocket.getReadyState());
					return;
				}
				LogManager.log(Constants.LogLevel.TRACE, tag, "Websocket(" + webSocket.connectionId + ") is opening: " + webSocket.getURI().toString());
				webSocket.connect();
			}
		});
	}

	@Override
	final void disconnect() {
		LogManager.log(Constants.LogLevel.INFO, tag, "Websocket is disconnecting");
		// Read once into a local so that the null check and close() see the same client.
		final BaseWebSocketClient ws = webSocket;
		if (ws != null) {
			ws.close(CloseFrame.NORMAL, "WebSocket is locally closed");
		}
		// Clearing the field lets the next connect() build a fresh client.
		webSocket = null;
	}

	@Override
	final boolean isConnected() {
		final BaseWebSocketClient ws = webSocket;
		return ws != null && ws.isOpen();
	}

	/**
	 * Sends a test ping for the alive check while the socket is open or connecting.
	 */
	final void sendPing() {
		final BaseWebSocketClient ws = this.webSocket;
		// A connecting socket can still reject the send, which the catch below absorbs.
		if (ws != null && (ws.isOpen() || ws.isConnecting())) {
			LogManager.log(Constants.LogLevel.TRACE, tag, "Test ping sent for is alive check.");
			try {
				ws.send("ping");
			} catch (WebsocketNotConnectedException e) {
				// not open yet, or closed since (its network lost): onClose reports the close
				LogManager.log(Constants.LogLevel.TRACE, tag, "Test ping not sent, the socket is not open.");
			}
		}
	}
}
