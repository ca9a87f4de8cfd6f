package com.ixroto.kandy.communication.websocket;

import com.ixroto.kandy.analytics.AnalyticsReport;
import com.ixroto.kandy.analytics.ClientAction;
import com.ixroto.kandy.analytics.ReportCoreService;
import com.ixroto.kandy.analytics.ReportType;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.communication.JsonCallback;
import com.ixroto.kandy.communication.TlsSocketFactory;

import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Set;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * This class handles the notification web socket connectivity with the server
 */
public final class KandyWebSocketConnection extends WebSocketClient implements JsonCallback {

    /**
     * Null until the first addListener, so every callback checks for null before iterating.
     */
    protected volatile Set<WebSocketListener> listeners;

    /**
     * Constructor for  the WebSocketClient
     *
     * @param serverUri the server URI that will be used to connect as web socket. The logic of this {@link com.ixroto.kandy.communication.websocket.KandyWebSocketConnection} is mainly to connect and receive notification over web socket.
     */
    public KandyWebSocketConnection(URI serverUri) {
        super(serverUri);
    }

    /**
     * Configures the web socket connection with a TLS socket when the scheme is wss.
     */
    public final void configureSocket() {
        KandyLog.logDebug("KandyWebSocketConnection", "create: ");
        // Only wss gets a TLS socket. Call this before connect so the socket is used for the
        // connection.
        if (uri.getScheme().equals("wss")) {
            KandyLog.logDebug("KandyWebSocketConnection", "selfSignedCertificate: ");
            try {
                // Errors are only logged, and the socket is left as it was.
                setSocket(TlsSocketFactory.createSslSocketFactory("TLS", null).createSocket());
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                KandyLog.logError("KandyWebSocketConnection", "create:  " + e.getLocalizedMessage(), e);
            } catch (IOException e) {
                KandyLog.logError("KandyWebSocketConnection", "create:  " + e.getLocalizedMessage(), e);
            }


        }
    }


    /**
     * Method to add WebSocketListener
     *@param listener The listener to add.
     * */
    public final synchronized void addListener(WebSocketListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<>();
        }
        listeners.add(listener);
    }

    @Override
    public final void connect() {
        KandyLog.logDebug("KandyWebSocketConnection", "connect: ");
        // connect returns before the handshake, so this reports only a request. Success is
        // reported in onOpen and failure in onError.
        super.connect();
        AnalyticsReport eventEntry = new AnalyticsReport(ReportType.REGISTRATION, ClientAction.KANDY_CONNECT_REQUEST);
        KandyCore.getInstance();
        ReportCoreService reportService = ReportCoreService.getInstance();
        reportService.addReport(eventEntry);
    }

    /**
     * Disconnects the web socket
     */
    public final void disconnect() {
        KandyLog.logDebug("KandyWebSocketConnection", "disconnect: ");
        // close also returns before the socket is closed. onClose reports the actual disconnect.
        super.close();
        AnalyticsReport eventEntry = new AnalyticsReport(ReportType.REGISTRATION, ClientAction.KANDY_DISCONNECT_REQUEST);
        KandyCore.getInstance();
        ReportCoreService reportService = ReportCoreService.getInstance();
        reportService.addReport(eventEntry);
    }

    @Override
    public final void onMessage(String message) {
        KandyLog.logDebug("KandyWebSocketConnection", "onMessage: message: " + message);
        // parseMessage can return null, and listeners are then handed null.
        ArrayList<OutgoingMessage> messages = KandyWebSocketConnectionHandler.parseMessage(message);
        if (listeners != null) {
            for (WebSocketListener listener : listeners) {
                listener.onMessagesReceived(messages);
            }

        }
    }

    /**
     * Method that sends the given JSON over the web socket, such as the ping sent from
     * {@link com.ixroto.kandy.communication.watchdog.WatchdogBase#runPinger()}
     * through this {@link JsonCallback#onResponse(org.json.JSONObject)}
     *
     * @param data A JSONObject to send, such as the ping message
     * @throws IOException
     */
    @Override
    public final void onResponse(final JSONObject data) throws IOException {
        KandyLog.logDebug("KandyWebSocketConnection", "send: data: " + data);
        // Sending before the socket is open throws. WatchdogBase catches any exception from this
        // call and counts it as a failed ping.
        super.send(data.toString());
    }


    /**
     * Method to remove a WebSocketListener
     *@param listener The listener to remove.
     * */
    public final void removeListener(WebSocketListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public final void onOpen(ServerHandshake handshakedata) {
        // Runs on the web socket library's thread, not on the thread that called connect.
        KandyLog.logDebug("KandyWebSocketConnection", "onOpen: handshakedata: " + handshakedata);
        if (listeners != null) {
            for (WebSocketListener listener : listeners) {
                listener.onSocketConnected();
            }
        }
        AnalyticsReport eventEntry = new AnalyticsReport(ReportType.REGISTRATION, ClientAction.KANDY_CONNECTED, null);
        KandyCore.getInstance();
        ReportCoreService reportService = ReportCoreService.getInstance();
        reportService.addReport(eventEntry);
    }


    /**
     * Handles if there is a failure in socket connection
     *@param ex The exception that was thrown during the event.
     */
    @Override
    public final void onError(Exception ex) {
        KandyLog.logDebug("KandyWebSocketConnection", "onError: ex: " + ex);
        if (listeners != null) {
            for (WebSocketListener listener : listeners) {
                listener.onSocketFailedWithError(ex);
            }
        }
        AnalyticsReport eventEntry = new AnalyticsReport(ReportType.REGISTRATION, ClientAction.KANDY_CONNECTION_FAIL);
        KandyCore.getInstance();
        ReportCoreService reportService = ReportCoreService.getInstance();
        reportService.addReport(eventEntry);
    }

    /**
     * Handles events after disconnection
     *@param code The close code, see http://tools.ietf.org/html/rfc6455#section-7.4
     *@param reason The reason of the close
     *@param remote This boolean indicates who initialized the close handshake
     */
    @Override
    public final void onClose(int code, String reason, boolean remote) {
        KandyLog.logDebug("KandyWebSocketConnection", "onClose: code: " + code +
                " reason: " + reason + " remote: " + remote);
        if (listeners != null) {
            for (WebSocketListener listener : listeners) {
                listener.onSocketDisconnected(code, reason, remote);
            }
        }
        AnalyticsReport eventEntry = new AnalyticsReport(ReportType.REGISTRATION, ClientAction.KANDY_DISCONNECTED);
        KandyCore.getInstance();
        ReportCoreService reportService = ReportCoreService.getInstance();
        reportService.addReport(eventEntry);
    }


}
