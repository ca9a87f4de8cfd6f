/*
 * Receives a StatisticsProvider through its only method, setStatsListener.
 */
package com.ixroto.kandy.api.services.calls;

import com.ixroto.kandy.api.services.calls.stats.StatisticsProvider;

public interface CallStatsListener {
    void setStatsListener(StatisticsProvider provider);
}
