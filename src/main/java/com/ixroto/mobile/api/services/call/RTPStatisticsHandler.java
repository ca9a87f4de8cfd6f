package com.ixroto.mobile.api.services.call;

import com.ixroto.mobile.impl.services.call.CallStatistic;

/**
 * Receives the RTP statistics of a call.
 */
public interface RTPStatisticsHandler {
    void onReportReceived(CallStatistic[] statistics);
}
