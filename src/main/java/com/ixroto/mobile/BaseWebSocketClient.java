/*
 * Extends the java_websocket client with a ping watchdog and optional TLS. The constructor sets
 * the framing draft and a 10000 ms connect timeout and picks a log id. When Config asks for a
 * secured protocol, it also installs a TLS socket before any connect. Each received ping re-arms
 * trafficTimer through resetIdleTimer and resetTrafficTimer, whose task closes the connection if
 * no later ping re-arms it in time, and then publishes a ping event from a ThreadManager thread.
 */
package com.ixroto.mobile;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.impl.utilities.Config;
import com.ixroto.kandy.communication.TlsSocketFactory;
import com.ixroto.mobile.impl.utilities.concurency.ThreadManager;

import java.io.FileInputStream;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.Framedata;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for WebSocketClient implementation. Closes the connection when no ping is received within the
 * idle timeout and publishes an event for each received ping.
 */
abstract class BaseWebSocketClient extends WebSocketClient {

    /**
     * A cancelled Timer cannot take new tasks, so resetTrafficTimer, the only code that touches it
     * after construction, replaces it on each rescheduling reset.
     */
    private Timer trafficTimer;

    /**
     * Seeded from the clock and reduced with %, so it lies between -99999 and 99999 and may be
     * negative; in this class it only appears in log text.
     */
    Integer connectionId;

    BaseWebSocketClient(URI serverUri) {

        super(serverUri, new Draft_17(), null, 10 * 1000);
        trafficTimer = new Timer();
        Random rand = new Random(System.currentTimeMillis());
        connectionId = rand.nextInt() % 100000;

        if (Config.securedWSProtocol) {
            //Set certificate
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");

                // With certificate values, one key store loaded from the configured file serves as
                // both key source and trust anchors; without them, the three nulls select the
                // platform's default managers and random source.
                if (Config.certificateValues != null) {
                    KeyStore keyStore = KeyStore.getInstance(Config.certificateValues.STORE_TYPE);
                    FileInputStream keyStoreStream = new FileInputStream(Config.certificateValues.KEY_STORE_FILE);
                    try {
                        keyStore.load(keyStoreStream, Config.certificateValues.STORE_PASSWORD.toCharArray());
                    }
                    finally {
                        keyStoreStream.close();
                    }

                    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                    keyManagerFactory.init(keyStore, Config.certificateValues.KEY_PASSWORD.toCharArray());

                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
                    trustManagerFactory.init(keyStore);

                    sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
                }
                else {
                    sslContext.init(null, null, null);
                }

                // The socket is made unconnected and handed to the client here, so the later
                // connect runs over TLS.
                final TlsSocketFactory tlsSocketFactory = new TlsSocketFactory(sslContext.getSocketFactory());
                final Socket socket = tlsSocketFactory.createSocket();
                setSocket(socket);
            }
            catch (Exception e) {
                // A failure is only logged; the constructor still completes, without the TLS
                // socket.
                LogManager.log(Constants.LogLevel.ERROR, "ContentValues", "Secure WebSocket connection can not be established: " + e.getLocalizedMessage());
            }
        }
    }

    final void resetIdleTimer()
    {
        // Up to 15 the timeout is doubled, and above 15 it gets 15 added: 10 gives 20 s, 15 gives
        // 30 s, 40 gives 55 s, and 0 gives 0, which stops the timer.
        final long newInterval =
                Config.webSocketIdleTimeout <= 15 ? (Config.webSocketIdleTimeout * 2) : (15 + Config.webSocketIdleTimeout);
        resetTrafficTimer(newInterval);
    }

    final void resetTrafficTimer(long delaySec)
    {
        // Only a successful schedule or the zero-delay return ends the loop; an InternalError
        // repeats the whole cancel-and-create sequence.
        boolean retry = true;
        // Retries with a fresh timer when an InternalError occurs
        while (retry) {
            try {
                // A cancelled java.util.Timer cannot schedule again, so a fresh Timer is created
                // on every reset that schedules.
                trafficTimer.cancel();

                // The old timer is already cancelled and no new one is made, so no close fires
                // until the next non-zero reset.
                if (delaySec == 0) {
                    LogManager.log(Constants.LogLevel.TRACE, "ContentValues", "Stopping traffic timer");
                    return;
                }
                trafficTimer = new Timer();

                LogManager.log(Constants.LogLevel.TRACE, "ContentValues", "Resetting traffic timer to:" + delaySec + " sec");
                trafficTimer.schedule(new TimerTask() {
                    @Override
                    public void run()
                    {
                        // Runs on the Timer's own thread once delaySec * 1000 ms pass with no
                        // reset.
                        closeConnection(0, "WebSocket closed because of not receiving ping");
                    }
                }, delaySec * 1000);
                retry = false;
            }
            catch (InternalError e) {
                LogManager.log(Constants.LogLevel.ERROR, "ContentValues", "Reset Traffic Timer Error occured: " + e.getMessage());
            }
        }
    }

    /**
     * Resets the idle timer and publishes a ping event whenever a ping is received.
     */
    @Override
    public void onWebsocketPing(WebSocket conn, Framedata f)
    {
        super.onWebsocketPing(conn, f);
        resetIdleTimer();
        // JSON building and publishing happen on a ThreadManager thread, off the thread that
        // delivered the ping; a JSONException there only prints its stack trace.
        ThreadManager.getInstance().dispatch(new Runnable() {
            @Override
            public void run()
            {
                LogManager.log(Constants.LogLevel.TRACE, "NotificationEngine.WebSocket.NCWebSocket", "WebSocket("+connectionId+") ping is received");
                JSONObject json = new JSONObject();
                JSONObject notificationMessageJson = new JSONObject();
                try {
                    notificationMessageJson.put("eventType", "webSocketEventPing");
                    json.put("notificationMessage", notificationMessageJson);
                    NotificationEngine.getInstance().publishMessage(TopicMapper.getInstance()
                            .getTopicNameForEventType("webSocketEventPing"),
                            new NotificationData(json));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
