/*
 * Runs when connectedTimer expires and marks the connected indication as timed out. If a listener
 * is attached, it notifies the listener and clears connectedTimer so a new one can be scheduled.
 */
package com.talsatix.comm;

import java.util.TimerTask;

final class ConnectedTimeoutTask extends TimerTask {
    final ConnectivityIndicator indicator;

    ConnectedTimeoutTask(ConnectivityIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public final void run() {
        indicator.setState(ConnectivityIndicator.IndicatorState.NO_INDICATION_INDICATED_CONNECTED);
        if (indicator.listener != null) {
            indicator.listener.onShowConnectedTimeoutReached();
            indicator.connectedTimer = null;
        }
    }
}
