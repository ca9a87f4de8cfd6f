/*
 * Shows a small overlay, ConnectionStateBars, with two connection indicators. One is driven by the
 * SDK session's ConnectionStatus callback, and the other by the web socket's connect, disconnect
 * and failure events. getInstance lazily creates one shared instance, whose constructor builds the
 * view and window manager when an application context exists. show seeds both indicators with the
 * current states, adds the overlay on the UI thread and registers for both event sources; hide
 * removes the view and unregisters. The started flag keeps repeated show or hide calls from
 * registering or removing twice.
 */
package com.talsatix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.WindowManager;

import com.ixroto.kandy.api.session.b;
import com.ixroto.kandy.api.session.ConnectionStatus;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.communication.websocket.WebSocketConnectionManager;
import com.ixroto.kandy.communication.websocket.WebSocketListener;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.log.LogManager;
import com.talsatix.ui.ConnectionStateBars;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ConnectionMonitor implements SharedPreferences.OnSharedPreferenceChangeListener,
        b, WebSocketListener {


    // The view responsible for displaying the data on the screen.
    private ConnectionStateBars connectionBars;

    // Used to add and remove the overlay view.
    private WindowManager windowManager;

    // Flag to keep track of the monitor's status.
    private boolean started;

    // Stores the single instance.
    private static ConnectionMonitor instance = null;

    public static ConnectionMonitor getInstance() {
        if (instance == null) {
            KandyApplication.getInstance().getAppContext();
            instance = new ConnectionMonitor();
        }
        return instance;
    }

    private ConnectionMonitor() {
        LogManager.debug("ApplicationintConnectionLayOUt: ");

        final Context context = KandyApplication.getInstance().getAppContext();
        // With no context, connectionBars and windowManager stay null, which is why the callbacks
        // check connectionBars before using it.
        if (context == null) {
            LogManager.error("ApplicationintConnectionLayOUt: context null");
        } else {
            connectionBars = new ConnectionStateBars(KandyApplication.getInstance().getAppContext());
            windowManager = (WindowManager) KandyApplication.getInstance().getAppContext().getSystemService(Context.WINDOW_SERVICE);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

    }

    @Override
    public void a(@NonNull final ConnectionStatus connectionState) {
        LogManager.debug("ApplicationConnectionsMonitor:SPiDR_onConnectionStateChanged: state: " + connectionState);
        boolean connected = false;
        // Only CONNECTED lights the indicator; every other status shows it as disconnected.
        switch (connectionState) {
            case CONNECTED:
                connected = true;
                break;
            default:
                connected = false;
        }
        if (connectionBars != null)
            connectionBars.setSpidrConnected(connected);
    }

    /**
     * This and the following empty callbacks take no action; only the session state and socket
     * events change the bars.
     */
    @Override
    public void a(final com.ixroto.kandy.api.a.RegistrationStatus registrationState) {

    }

    @Override
    public void a(final String s) {

    }

    @Override
    public void onMessagesReceived(final ArrayList<OutgoingMessage> arrayList) {

    }

    @Override
    public void a(final JSONObject jsonObject) {

    }

    @Override
    public void b(final String reason) {

    }

    @Override
    public void c(final String reason) {

    }

    @Override
    public void d(final String reason) {

    }

    @Override
    public void onSocketConnected() {
        LogManager.debug("ApplicationConnectionsMonitor:KANDY_onSocketConnected: ");
        if (connectionBars != null)
            connectionBars.setKandyConnected(true);
    }

    @Override
    public void onSocketDisconnected(final int code, final String error, final boolean remoteClose) {
        LogManager.debug("ApplicationConnectionsMonitor:KANDY_onSocketDisconnected: code: " + code + " error: " + error + " remoteClose: " + remoteClose);
        if (connectionBars != null)
            connectionBars.setKandyConnected(false);
    }

    @Override
    public void onSocketFailedWithError(final Exception e) {
        LogManager.debug("ApplicationConnectionsMonitor:KANDY_onSocketFailedWithError: e: " + e);
        if (connectionBars != null)
            connectionBars.setKandyConnected(false);
    }

    public void show() {
        if (!started) {
            started = true;

            KandyApplication.getInstance().getConnectionManager();
            // Seeds both indicators from the current status so the bars are correct before the
            // first event arrives from the listeners registered below.
            connectionBars.setSpidrConnected(FringConnectionManager.isConnected());
            connectionBars.setKandyConnected(WebSocketConnectionManager.getInstance().isConnected());
            final int layoutParamsType;

            // API 26 and above require TYPE_APPLICATION_OVERLAY for app overlays; older releases
            // use TYPE_PHONE.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                layoutParamsType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParamsType = WindowManager.LayoutParams.TYPE_PHONE;
            }

            // Not focusable and not touchable, so the overlay never takes key input and touches
            // pass through to the windows beneath it.
            final int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            final WindowManager.LayoutParams layoutParams =
                    new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT, layoutParamsType, flags, PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

            KandyApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Permission is checked when the UI thread runs this. Without it the view is
                    // not added, yet the listeners are still registered and started stays true.
                    if (canDrawOverlays()) {
                        windowManager.addView(connectionBars, layoutParams);
                    } else {
                        LogManager.debug("ApplicationConnectionsMonitor:showConnectivityMonitor:  no permission");
                    }

                }
            });

            com.ixroto.kandy.api.KandySdk.getConnection().a(this);

            WebSocketConnectionManager.getInstance().addListener(this);
        }
    }

    public void hide() {
        if (started) {
            if (connectionBars != null && windowManager != null) {
                KandyApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A view that was never added has no parent, so removeView is called only
                        // when the earlier add succeeded.
                        if (connectionBars.getParent() != null) {
                            windowManager.removeView(connectionBars);
                        } else {
                            LogManager.debug("ApplicationConnectionsMonitor:hideConnectivityMonitor:  no permission");
                        }
                    }
                });

            }

            com.ixroto.kandy.api.KandySdk.getConnection().b(this);

            WebSocketConnectionManager.getInstance().removeListener(this);


            // Cleared last so that a later show call registers the listeners and adds the view
            // again.
            started = false;
        }
    }

    public static boolean canDrawOverlays() {
        // Before API 23 the overlay permission is granted at install, so there is no runtime
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(KandyApplication.getInstance().getAppContext());
        } else {
            return true;
        }
    }
}
