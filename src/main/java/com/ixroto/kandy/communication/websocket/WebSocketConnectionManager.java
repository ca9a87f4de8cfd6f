/*
 * Keeps one WebSocket connection to the media server open for the process and reconnects it when
 * it drops. connect builds a URI from the session's media settings and access token, opens the
 * socket and pairs it with a keep-alive watchdog; the manager listens to the socket, the watchdog,
 * network changes and its ReconnectStrategy. A disconnect, socket error, failed ping or regained
 * network queues a retry through the strategy, whose timer later calls onReconnectAttempt to tear
 * down and reconnect. Retries need startNetworkMonitoring to have run, and received messages go to
 * the dispatcher from setEventDispatcher and then to added listeners.
 */
package com.ixroto.kandy.communication.websocket;

import android.net.NetworkInfo;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.communication.QueryParams;
import com.ixroto.kandy.communication.watchdog.VariableWatchdog;
import com.ixroto.kandy.communication.watchdog.Watchdog;
import com.ixroto.kandy.communication.watchdog.WatchdogAlarmScheduler;
import com.ixroto.kandy.communication.watchdog.WatchdogListener;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.settings2.CallSettings;
import com.ixroto.kandy.events.model.EventCallback;
import com.ixroto.kandy.settings.KandyGlobalSettings;
import com.ixroto.kandy.port.device.DeviceInfo2;
import com.ixroto.kandy.port.network.NetworkListener;
import com.ixroto.kandy.port.network.NetworkStateReceiver;
import com.ixroto.kandy.port.network.Reachability;
import com.ixroto.kandy.registration.RouteRegistrationCoreService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import org.java_websocket.WebSocket;

@SuppressWarnings("FieldCanBeLocal")
public final class WebSocketConnectionManager implements WatchdogListener, WebSocketListener, ReconnectCallback, NetworkListener {

    private static final String LOG_TAG = "KandyWebSocketConnectionManager";

    /**
     * Serializes connect and disconnect, which can be called from caller threads, the reconnect
     * timer thread and callbacks.
     */
    private ReentrantLock lock;

    private static WebSocketConnectionManager instance;

    private KandyWebSocketConnection socket;

    private EventCallback eventDispatcher;

    private Set<WebSocketListener> listeners;

    /**
     * Null until startNetworkMonitoring runs and again after stop(true); while it is null,
     * reconnect requests are ignored.
     */
    private ReconnectStrategy reconnectStrategy;

    /**
     * Recreated on each connect and cleared by disconnect; it is resumed once the socket opens.
     */
    private Watchdog keepAlive;

    /**
     * Static function to get the instance of WebSocketConnectionManager singleton.
     * @return The instance of ConnectionManager.
     */
    public static synchronized WebSocketConnectionManager getInstance() {
        // Created lazily, and the method lock gives concurrent first calls one instance.
        if (instance == null) {
            instance = new WebSocketConnectionManager();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way in; the socket stays null until connect.
     */
    private WebSocketConnectionManager() {
        KandyLog.logDebug(LOG_TAG, "initialize KandyWebSocketConnectionManager");
        lock = new ReentrantLock();
    }

    public Watchdog getKeepAlive() {
        return keepAlive;
    }

    /**
     * Opens connection with given server.
     * @throws KandyGeneralException If unable to connect.
     */
    public final void connect() throws KandyGeneralException {
        lock.lock();
        try {
            // Check if mConnection already created.
            if (isConnected()) {
                // Returns without error also while a handshake is still pending, since isConnected
                // counts that state.
                KandyLog.logWarn(LOG_TAG, "connect: mConnection already created");
                return;
            }
            URI uri = buildServerURI();

            // A null URI means missing media settings or host, a port of 0, or no access token.
            if (uri == null) {
                throw new KandyGeneralException("Invalid server address, few params is missing");
            }
            KandyLog.logDebug(LOG_TAG, "connect: " + uri.getPath());

            socket = new KandyWebSocketConnection(uri);
            socket.addListener(this);
            // Listening starts before connect is called below, so events raised by that call reach
            // the manager.
            socket.configureSocket();

            // The old watchdog is detached and destroyed first so it no longer pings or reports on
            // a replaced socket.
            if (keepAlive != null) {
                keepAlive.removeListener(this);
                keepAlive.destroy();
                keepAlive = null;
            }
            // The settings give the keep-alive bounds in seconds, so a minimum of 30 becomes 30000
            // ms.
            keepAlive = new VariableWatchdog(socket, new WatchdogAlarmScheduler(), new KandyPingMessage(),
                KandyCore.getInstance().getComponents().getSession().getAccessSettings().getMediaConfig().getKeepAliveIntervalMin() * 1000,
                KandyCore.getInstance().getComponents().getSession().getAccessSettings().getMediaConfig().getKeepAliveIntervalMax() * 1000);

            keepAlive.addListener(this);
            // The watchdog exists before the socket connects, so onSocketConnected can resume it.
            socket.connect();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Notifies listeners and closes the WebSocket connection and its keep-alive.
     */
    private void disconnect() {
        lock.lock();
        try {
            // Listeners hear code 1000 with remote false before the socket closes, even when no
            // socket exists.
            if (listeners != null) {
                for (WebSocketListener listener : listeners) {
                    listener.onSocketDisconnected(1000, "disconnected", false);
                }
            }
            // The socket is closed before its listener is removed, then dropped so that
            // isConnected reports false.
            if (socket != null) {
                socket.disconnect();
                socket.removeListener(this);
                socket = null;
            }
            if (keepAlive != null) {
                keepAlive.destroy();
                keepAlive.removeListener(this);
                keepAlive = null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Registers for network changes and replaces the retry strategy, so each call restarts the
     * attempt count at zero.
     */
    public void startNetworkMonitoring() {
        Reachability.getInstance().registerListener(this);
        reconnectStrategy = new ReconnectStrategy();
    }

    /**
     * Closes the socket. With stopMonitoring, network changes and failures no longer reconnect it
     * until startNetworkMonitoring runs again.
     */
    public void stop(boolean stopMonitoring) {
        // Without stopMonitoring the network listener and strategy stay, so a later network change
        // can still reconnect the socket.
        if (stopMonitoring) {
            Reachability.getInstance().unregisterListener(this);
            reconnectStrategy = null;
        }
        disconnect();
    }

    public final boolean isConnected() {
        // the socket library leaves a socket that waits for its handshake NOT_YET_CONNECTED (never CONNECTING)
        boolean webSocketStatus = socket != null
                && (socket.isOpen() || socket.isConnecting() || socket.getReadyState() == WebSocket.READYSTATE.NOT_YET_CONNECTED);

        KandyLog.logDebug(LOG_TAG, "isWebSocketConected: " + webSocketStatus);
        return webSocketStatus;
    }

    /**
     * Schedules a reconnect attempt through the reconnect strategy, if network monitoring was started.
     */
    private void reconnect() {

        KandyLog.logDebug(LOG_TAG, "reconnect: ");
        if(reconnectStrategy != null){
            // Repeated calls before a retry fires replace the pending one, so several failure
            // reports produce one attempt.
            reconnectStrategy.scheduleReconnect(this);
        }else{
            KandyLog.logWarn(LOG_TAG, "reconnect:  ignore reconnect event cause manager isn't initialized yet");
        }
    }


    @Override
    public void onSocketConnected() {
        KandyLog.logDebug(LOG_TAG, "onSocketConnected: ");
        // A successful open restarts the backoff at its shortest delay, if monitoring was started,
        // and starts the keep-alive pings.
        if (reconnectStrategy != null) {
            reconnectStrategy.resetRetryCounter();
        }
        if (keepAlive != null) {
            keepAlive.resume();
        }
        if (listeners != null) {
            for (WebSocketListener listener : listeners) {
                listener.onSocketConnected();
            }
        }
    }

    @Override
    public void onSocketDisconnected(int code, String reason, boolean remote) {
        KandyLog.logError(LOG_TAG,
            "onSocketDisconnected: code: " + code + " reason: " + reason + " remote: " + remote);
        // Listeners hear of the drop before a retry is queued, while the failure handler below
        // queues the retry first.
        if (listeners != null) {
            for (WebSocketListener listener : listeners) {
                listener.onSocketDisconnected(code, reason, remote);
            }
        }
        reconnect();
    }

    @Override
    public void onSocketFailedWithError(Exception error) {
        KandyLog.logError(LOG_TAG, "onSocketFailedWithError: " + "error: " + error);
        reconnect();
        if (listeners != null) {
            for (WebSocketListener listener : listeners) {
                listener.onSocketFailedWithError(error);
            }
        }
    }

    @Override
    public void onMessagesReceived(ArrayList<OutgoingMessage> events) {
        KandyLog.logDebug(LOG_TAG, "onMessagesReceived: events: " + events);
        // eventDispatcher must be set before messages arrive, and it gets each batch before the
        // listeners do.
        eventDispatcher.onEvents(events, null);
        if (listeners != null) {
            for (WebSocketListener listener : listeners) {
                listener.onMessagesReceived(events);
            }
        }
    }

    @Override
    public void onPingFailed() {
        KandyLog.logError(LOG_TAG, "onPingFailed: ");
        reconnect();
    }

    @Override
    public void onPingSuccess() {
        KandyLog.logDebug(LOG_TAG, "onPingSuccess: ");
        // A successful ping restarts the count, so the next failure is retried after 50 ms.
        reconnectStrategy.resetRetryCounter();
    }

    @Override
    public void onNetworkChanged(NetworkInfo networkInfo) {
        KandyLog.logWarn(LOG_TAG, "onConnectivityChange: networkInfo: " + networkInfo);
        // Only a change to a connected network acts here, and the count restarts so the retry
        // comes after 50 ms.
        if (NetworkStateReceiver.isConnected(networkInfo)) {
            if(null != reconnectStrategy){
                reconnectStrategy.resetRetryCounter();
            }
            reconnect();
        }
    }

    @Override
    public void onReconnectAttempt() {
        KandyLog.logDebug(LOG_TAG, "onReconnectAttempt: ");
        // Retries only when power saving is off and the media settings exist and are enabled;
        // otherwise the attempt is dropped and no other is scheduled.
        boolean isPowerSaverEnable = KandyGlobalSettings.getInstance().isPowerSaverEnabled();
        // The media settings are read from RouteRegistrationCoreService here, while connect reads
        // them from the session.
        CallSettings socketConfigurationData = RouteRegistrationCoreService.getInstance().getAccessSettings().getMediaConfig();
        boolean isEnabled = socketConfigurationData != null
                && RouteRegistrationCoreService.getInstance().getAccessSettings().getMediaConfig().isEnabled();

        if (!isPowerSaverEnable && isEnabled) {
            // Tearing down first clears any half-open socket, so connect below is not skipped by
            // isConnected; listeners get a disconnect notice on each attempt.
            disconnect();
            boolean isNetworkAvailable = Reachability.isNetworkConnected();
            // Without network nothing more is scheduled, and the next retry waits for
            // onNetworkChanged or another failure report.
            if (!isNetworkAvailable) {
                KandyLog.logWarn(LOG_TAG,
                    "onReconnectAttempt:  we decline the reconnect attempt cause NO internet connection: " + isNetworkAvailable);
                return;
            }
            try {
                // stop(true) since this attempt was queued leaves the socket closed
                if (reconnectStrategy != null) {
                    connect();
                }
            } catch (KandyGeneralException e) {
                KandyLog.logError(LOG_TAG, "reconnect:  " + e.getLocalizedMessage(), e);
            }
            return;
        }
        KandyLog.logWarn(LOG_TAG,
            "onReconnectAttempt:  we decline the reconnect attempt cause isPowerSaverEnable: " + isPowerSaverEnable
                + ", or isEnabled: " + isEnabled);
    }

    @Override
    public void onReconnectAborted() {
        KandyLog.logError(LOG_TAG, "onReconnectAborted: ");
        disconnect();
    }

    public void onPowerModeSettingsChange(boolean isPowerSavingModeEnabled) {
        KandyLog.logDebug(LOG_TAG, "onPowerModeSettingsChange: powerSavingModeEnabled: " + isPowerSavingModeEnabled);

        // Turning power saving on closes the socket but keeps monitoring, so later retries are
        // declined in onReconnectAttempt. Turning it off reconnects only if the socket isn't
        // already connected.
        if (isPowerSavingModeEnabled) {
            disconnect();
        } else if (!isConnected()) {
            try {
                // start network monitoring before connecting
                startNetworkMonitoring();
                connect();
            } catch (KandyGeneralException e) {
                KandyLog.logError(LOG_TAG, "onPowerModeSettingsChange: faild to reconnect:" + e.getLocalizedMessage());
            }
        }
    }

    public void setEventDispatcher(EventCallback eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    public synchronized void addListener(WebSocketListener listener) {
        // Listeners are kept in a thread-safe set: the same one added twice is notified once, and
        // notification order is unspecified.
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<>();
        }
        listeners.add(listener);
    }

    public void removeListener(WebSocketListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Builds the socket URI from the session's media settings. It returns null when the settings
     * or host are null, the port is 0, or no user access token exists.
     */
    private URI buildServerURI() {
        URI uri = null;
        CallSettings socketConfigurationData = KandyCore.getInstance().getComponents().getSession().getAccessSettings().getMediaConfig();
        if (socketConfigurationData == null) {
            KandyLog.logError(LOG_TAG, "buildServerURI:  socketConfigurationData is NULL");
        } else {
            String connectionDomain = socketConfigurationData.getHost();
            if (connectionDomain == null) {
                KandyLog.logError(LOG_TAG, "buildServerURI:  host is NULL");
            } else if (socketConfigurationData.getPort() == 0) {
                KandyLog.logError(LOG_TAG, "buildServerURI:  port is 0");
            } else {
                String scheme = socketConfigurationData.isSecure() ? "wss" : "ws";

                String uriString = scheme + "://" + connectionDomain;
                String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
                // Without a user access token no URI is built, and connect throws.
                if (accessToken != null) {

                    String deviceId = KandyCore.getInstance().getStateManager().getDeviceInfo().getDeviceId();
                    String deviceNativeId = KandyCore.getInstance().getStateManager().getDeviceInfo().getNativeDeviceId();


                    QueryParams queryParams = new QueryParams();
                    queryParams.put("user_access_token", accessToken);
                    queryParams.put("client_sw_version", "1.8.138");
                    // Lowercasing with Locale.US keeps the value independent of the device's
                    // locale.
                    queryParams.put("client_sw_type", DeviceInfo2.getInstance().getDeviceInfo().getPlatform().toLowerCase(Locale.US));
                    queryParams.put("device_id", deviceId);
                    queryParams.put("device_native_id", deviceNativeId);

                    uriString += "?" + queryParams.toQueryString();

                    // the query carries the access token, so only scheme and host are logged
                    KandyLog.logDebug(LOG_TAG, "buildServerURI:  " + scheme + "://" + connectionDomain);

                    uri = URI.create(uriString);
                }else{
                    KandyLog.logError(LOG_TAG, "buildServerURI:  invalid accessToken");
                }
            }
        }
        return uri;
    }
}
