/*
 * Runs when tryToConnectTimer expires: it marks the trying indication as timed out, notifies any
 * listener and clears the timer field so a new one can be created.
 */
package com.talsatix.comm;

import java.util.TimerTask;

final class TryToConnectTimeoutTask extends TimerTask {
    final ConnectivityIndicator indicator;

    TryToConnectTimeoutTask(ConnectivityIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public final void run() {
        indicator.setState(ConnectivityIndicator.IndicatorState.NO_INDICATION_INDICATED_TRYING_TO_CONNECT);
        if (indicator.listener != null) {
            indicator.listener.onShowConnectingTimeoutReached();
        }
        indicator.tryToConnectTimer = null;
    }
}
