package com.ixroto.kandy.api.services.calls.stats;

import org.webrtc.StatsReport;

/** One statistics report of a call as it arrived: its id, time, type and values. */
public final class StatisticEntry {
    public final String id;
    public final double timestamp;
    public final String type;
    public final StatsReport.Value[] values;

    public StatisticEntry(String id, double timestamp, String type, StatsReport.Value[] values) {
        this.id = id;
        this.timestamp = timestamp;
        this.type = type;
        this.values = values;
    }
}
