/*
 * Measures how long connecting takes, from the first CONNECTING notice from FringConnectionManager
 * to the next CONNECTED one. When that span exceeds five minutes, it sends five per-category error
 * counts to the analytics reporter. The counters are zeroed when a span starts and again when it
 * ends. Notifications in any other state are ignored, so a span already running keeps going.
 */
package com.talsatix.comm;

import com.talsatix.KandyApplication;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.log.LogManager;

import java.util.Observable;
import java.util.Observer;

public final class ConnectionTracker implements Observer {
    private FringConnectionManager connection;

    // On first connection we start the recording the number of failures.
    private boolean tracking = false;
    /**
     * Wall-clock start of the current span, valid only while tracking is true.
     */
    private long trackingStartTime;

    private int brokerErrors = 0;

    // Validate credentials error.
    private int validateCredentialsErrors = 0;

    // Get miniserver error.
    private int getMiniserverErrors = 0;

    // Connect to miniserver error.
    private int connectMiniserverErrors = 0;

    // Server response error.
    private int responseParsingErrors = 0;

    /**
     * Registers itself as an observer at once, so it sees every connection state change from
     * construction on.
     */
    public ConnectionTracker(FringConnectionManager connection) {
        this.connection = connection;
        this.connection.addObserver(this);
    }

    @Override
    public final void update(Observable observable, Object data) {
        // The notification data must be a ConnectionState; anything else makes this cast throw
        // ClassCastException.
        FringConnectionManager.ConnectionState connectionState = (FringConnectionManager.ConnectionState) data;

        if (connectionState == FringConnectionManager.ConnectionState.CONNECTING) {
            // Repeated CONNECTING notices while tracking do not restart the clock, so the span
            // covers every retry until a connection succeeds.
            if (tracking == false) {
                LogManager.logger.info("ConnectionTracker:startTracking");
                trackingStartTime = System.currentTimeMillis();

                brokerErrors = 0;
                validateCredentialsErrors = 0;
                getMiniserverErrors = 0;
                connectMiniserverErrors = 0;
                responseParsingErrors = 0;

                tracking = true;
            }
        } else if (connectionState == FringConnectionManager.ConnectionState.CONNECTED) {
            // A CONNECTED notice with no span open, such as a second one in a row, does nothing.
            if (tracking == true) {

                LogManager.logger.info("ConnectionTracker:stopTracking");
                tracking = false;
                // Worked example: a span starting at 1,000 ms and connecting at 401,000 ms has a
                // duration of 400,000, which is above 300,000, so it is reported; exactly 300,000
                // is not.
                long duration = System.currentTimeMillis() - trackingStartTime;

                // Report only when connecting took longer than five minutes
                if (duration > 300000L) {
                    LogManager.logger.warn("ConnectionTracker:stopTracking duration= " + duration + " ms. reporting errors.");

                    GoogleAnalyticsManager analyticsReporter = KandyApplication.getInstance().getAnalyticsReporter();
                    // With no reporter available nothing is sent, but the counters below are still
                    // reset.
                    if (analyticsReporter != null) {
                        analyticsReporter.sendEventByType(ReportCategory.ERRORS,
                                CallEvent.CONNECTION_ERRORS,
                                "Broker error",
                                brokerErrors);
                        analyticsReporter.sendEventByType(ReportCategory.ERRORS,
                                CallEvent.CONNECTION_ERRORS,
                                "Validate credentials error",
                                validateCredentialsErrors);
                        analyticsReporter.sendEventByType(ReportCategory.ERRORS,
                                CallEvent.CONNECTION_ERRORS,
                                "Get miniserver error",
                                getMiniserverErrors);
                        analyticsReporter.sendEventByType(ReportCategory.ERRORS,
                                CallEvent.CONNECTION_ERRORS,
                                "Connect to miniserver error",
                                connectMiniserverErrors);
                        analyticsReporter.sendEventByType(ReportCategory.ERRORS,
                                CallEvent.CONNECTION_ERRORS,
                                "Response parsing error",
                                responseParsingErrors);
                    }
                }

                // The reset happens whether or not the span was reported, so each new span starts
                // counting from zero.
                brokerErrors = 0;
                validateCredentialsErrors = 0;
                getMiniserverErrors = 0;
                connectMiniserverErrors = 0;
                responseParsingErrors = 0;
            }
        }
    }
}
