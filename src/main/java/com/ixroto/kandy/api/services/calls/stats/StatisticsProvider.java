package com.ixroto.kandy.api.services.calls.stats;

import com.ixroto.kandy.events.model.JsonSerializable;

/**
 * Provides call stats
 * 
 */
public interface StatisticsProvider extends JsonSerializable, StatisticsProviderInfo {
    /**
     * Only the receive-audio category is exposed through this provider.
     */
    ReceiveAudioCategory getStatistics();

    /** The receive-audio statistics, as the app reads them. */
    @Override
    default ReceiveAudioCategory a() {
        return getStatistics();
    }
}
