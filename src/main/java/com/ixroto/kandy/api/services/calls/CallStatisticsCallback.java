/*
 * Single-method callback interface whose method takes a StatisticsProviderInfo argument.
 */
package com.ixroto.kandy.api.services.calls;

public interface CallStatisticsCallback {
    void a(com.ixroto.kandy.api.services.calls.stats.StatisticsProviderInfo statisticsProvider);
}
