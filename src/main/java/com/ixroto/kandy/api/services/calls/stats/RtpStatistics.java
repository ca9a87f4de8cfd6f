package com.ixroto.kandy.api.services.calls.stats;

import com.ixroto.kandy.events.model.JsonSerializable;

import java.util.HashMap;

/**
 * Interface for Statistics
 * 
 */
public interface RtpStatistics extends JsonSerializable{
    /**
     * Populates the RtpStatistics with values provided by <code>stats</code> map
     * 
     * @param stats Mapping between String keys and respective value
     */
    void populate(HashMap<String, String> stats);
}
