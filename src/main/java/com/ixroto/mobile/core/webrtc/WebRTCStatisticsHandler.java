/*
 * Receives each batch of WebRTC statistics reports as an array.
 */
package com.ixroto.mobile.core.webrtc;

import org.webrtc.StatsReport;

public interface WebRTCStatisticsHandler {
    void onReportReceived (StatsReport[] reports);
}
