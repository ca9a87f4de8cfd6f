/*
 * Fires on beforeConnectingTimer's thread, starting the trying-to-connect indication and clearing
 * the timer field so a later delay can be scheduled.
 */
package com.talsatix.comm;

import java.util.TimerTask;

final class BeforeConnectingTask extends TimerTask {
    final ConnectivityIndicator indicator;

    BeforeConnectingTask(ConnectivityIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public final void run() {
        indicator.handleTryingToConnect();
        indicator.beforeConnectingTimer = null;
    }
}
