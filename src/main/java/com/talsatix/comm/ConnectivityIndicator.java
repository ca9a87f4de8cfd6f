/*
 * Drives a connectivity indicator from application-state changes, using three one-shot Timers and
 * an IndicatorState to tell a ConnectionStateListener when to show or hide "trying to connect" and
 * "connected". Any state other than SESSION_CREATED starts a delay, and BeforeConnectingTask then
 * calls handleTryingToConnect, which shows the trying indication and starts its timeout.
 * SESSION_CREATED after a trying indication shows "connected" and starts its own timeout. The
 * timeout tasks move the state to the matching NO_INDICATION_INDICATED value. The timers, state
 * and listener are package-visible so the task classes, running on timer threads, can update them.
 */
package com.talsatix.comm;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import java.util.Timer;

public class ConnectivityIndicator implements KandyApplication.ApplicationStateListener {
    /**
     * Each timer field is null when nothing is pending, and creation is gated on null, so at most
     * one timer of each kind is scheduled.
     */
    @Nullable
    Timer beforeConnectingTimer;
    @Nullable
    Timer tryToConnectTimer;
    @Nullable
    Timer connectedTimer;
    @Nullable
    ConnectionStateListener listener;
    /**
     * Set on the first start so that later calls do not register the application-state listener
     * again.
     */
    private boolean started = false;

    /**
     * NO_INDICATION_DEFAULT is the initial and reset value; the two NO_INDICATION_INDICATED values
     * are set only by the timeout tasks once a shown indication expires.
     */
    enum IndicatorState {
        INDICATE_TRYING_TO_CONNECT,
        INDICATE_CONNECTED,
        NO_INDICATION_INDICATED_TRYING_TO_CONNECT,
        NO_INDICATION_INDICATED_CONNECTED,
        NO_INDICATION_DEFAULT
    }

    IndicatorState state = IndicatorState.NO_INDICATION_DEFAULT;

    public ConnectivityIndicator(){
    }

    /**
     * Every call replaces the listener, but startIndicator acts only the first time, so later
     * calls just swap the listener.
     */
    public final void start(ConnectionStateListener listener) {
        this.listener = listener;
        startIndicator();
    }

    public final void removeListener(ConnectionStateListener listener) {
        // Clears the listener only when the caller passes the current one, so an outdated caller
        // cannot remove a newer listener.
        if (this.listener != null && this.listener.equals(listener)) {
            this.listener = null;
        }
    }

    /**
     * Synchronized together with the started flag so that concurrent first calls register only
     * once; it applies the current application state right away instead of waiting for a change.
     */
    private synchronized void startIndicator(){
        if(!started) {
            cancelTimers();
            KandyApplication.getInstance().addStateListener(this);
            handleApplicationState(KandyApplication.getInstance().getApplicationState());
            started = true;
        }
    }

    /**
     * Cancelling stops pending tasks, and nulling the fields lets later code schedule fresh
     * timers, since creation checks for null.
     */
    private void cancelTimers(){
        if(beforeConnectingTimer != null){
            beforeConnectingTimer.cancel();
            beforeConnectingTimer = null;
        }
        if(tryToConnectTimer != null) {
            tryToConnectTimer.cancel();
            tryToConnectTimer = null;
        }
        if (connectedTimer != null) {
            connectedTimer.cancel();
            connectedTimer = null;
        }
    }

    private void handleApplicationState(@NonNull KandyApplication.ApplicationState newAppState) {
        // The indicator goes on only when featureEnable_wifiOnly is allowed and a network
        // connection exists; otherwise it resets to default, drops all timers and reports
        // onNoValidConnection.
        if(!(FringConnectionManager.isFeatureAllowed("featureEnable_wifiOnly")&& KandyApplication.getInstance().getConnectionManager().hasNetworkConnection())){
            setState(IndicatorState.NO_INDICATION_DEFAULT);
            cancelTimers();
            if(listener != null)
                listener.onNoValidConnection();
            return;
        }
        switch (newAppState) {
            case SESSION_CREATED:
                // No indication is shown, so there is nothing to announce; this only drops a
                // pending before-connecting delay so it cannot fire after the session exists.
                if (state == IndicatorState.NO_INDICATION_DEFAULT) {
                    cancelTimers();
                } else if (state == IndicatorState.INDICATE_CONNECTED || state == IndicatorState.NO_INDICATION_INDICATED_CONNECTED) {
                    // this is the case where Kandy has reconnected successfully while the indicator was presented - only the pending delay is dropped
                    if(beforeConnectingTimer != null) {
                        beforeConnectingTimer.cancel();
                        beforeConnectingTimer = null;
                    }
                } else {
                    // Reached from either trying state. The listener hears onConnected(false)
                    // here, while restoreIndicatorState replays the same callback with true.
                    if(listener != null)
                        listener.onConnected(false);
                    if(beforeConnectingTimer != null) {
                        beforeConnectingTimer.cancel();
                        beforeConnectingTimer = null;
                    }
                    if(tryToConnectTimer != null) {
                        tryToConnectTimer.cancel();
                        tryToConnectTimer = null;
                    }
                    if(connectedTimer == null) {
                        connectedTimer = new Timer();
                        // The delay comes from config and is taken in milliseconds by
                        // Timer.schedule.
                        connectedTimer.schedule(new ConnectedTimeoutTask(this), FeatureConfig.getInt("connectivity_indicator_indicate_connected_timeout"));
                    }
                    setState(IndicatorState.INDICATE_CONNECTED);
                }
                break;
            default:
                // Every state other than SESSION_CREATED is treated as not yet connected.
                handlePreConnecting();
        }
    }

    private void handlePreConnecting() {
        LogManager.logger.debug("ConnectivityIndicator  handlePreConnecting");
        // Repeated non-session states keep the first pending delay rather than restarting it.
        if(beforeConnectingTimer == null) {
            LogManager.logger.debug("ConnectivityIndicator  mBeforeConnectingTimer  IS NULL AND INITIALIZED");
            beforeConnectingTimer = new Timer();
            beforeConnectingTimer.schedule(new BeforeConnectingTask(this), FeatureConfig.getInt("connectivity_indicator_delay_before_showing_indicator"));
        }
    }

    void setState(IndicatorState newState) {
        LogManager.logger.debug("ConnectivityIndicator:setConnectivityIndicatorState new state is "+newState);
        state = newState;
    }

    public final void onUserAction() {
        LogManager.logger.debug("ConnectivityIndicator  handleUserActionWithNoConnection state is "+state);
        // Acts only after the trying indication has timed out: it resets and re-evaluates, so an
        // application that is still not connected starts a new delay and can show the indication
        // again.
        if (state == IndicatorState.NO_INDICATION_INDICATED_TRYING_TO_CONNECT) {
            cancelTimers();
            setState(IndicatorState.NO_INDICATION_DEFAULT);
            handleApplicationState(KandyApplication.getInstance().getApplicationState());
        }
    }

    public final void restoreIndicatorState() {
        LogManager.logger.debug(ConnectivityIndicator.class.getSimpleName() + ":initCOnnectivityIndicatorAccordingToState: " + state);
        // Repeats only the two visible states to the listener, passing true; the timed-out and
        // default states produce no callback.
        if (state == IndicatorState.INDICATE_CONNECTED) {
            if (listener != null) {
                listener.onConnected(true);
            }
        } else if (state == IndicatorState.INDICATE_TRYING_TO_CONNECT) {
            if (listener != null) {
                listener.onTryingToConnect(true);
            }
        }
    }

    @Override
    public void onApplicationStateChanged(@NonNull KandyApplication.ApplicationState newState) {
        LogManager.logger.debug("ConnectivityIndicator  connectivity indicator on application state changed new state is "+newState);
        handleApplicationState(newState);
    }

    /**
     * Runs on the before-connecting timer's thread. If a trying indication is already shown or has
     * timed out, nothing changes.
     */
    void handleTryingToConnect() {
        LogManager.logger.debug("ConnectivityIndicator  handletryingtoconnect "+state.name());
        if(state != IndicatorState.INDICATE_TRYING_TO_CONNECT && state != IndicatorState.NO_INDICATION_INDICATED_TRYING_TO_CONNECT ) {
                setState(IndicatorState.INDICATE_TRYING_TO_CONNECT);
            if (listener != null)
                listener.onTryingToConnect(false);
            // A pending connected timeout is cancelled so it cannot later overwrite the trying
            // state.
            if (connectedTimer != null) {
                connectedTimer.cancel();
                connectedTimer = null;
            }
            LogManager.logger.debug("ConnectivityIndicator  createTryToConnectTimer");
            if (tryToConnectTimer == null) {
                LogManager.logger.debug("ConnectivityIndicator  createTryToConnectTimer TIMER IS NULL AND INITIALIZED");
                tryToConnectTimer = new Timer();
                tryToConnectTimer.schedule(new TryToConnectTimeoutTask(this), FeatureConfig.getInt("connectivity_indicator_indicate_trying_to_connect_timeout"));
            }
        }
    }
}
