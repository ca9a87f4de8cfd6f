/*
 * Value object for one media statistics report. The fields are final, but the values array is kept
 * by reference and is not copied. toString joins name/value pairs with ", " and puts no separator
 * after the last pair, so an id x with two values gives "[id: x, type: t, timestamp: 1.0, values:
 * a: 1, b: 2]".
 */
package com.ixroto.mobile.impl.services.call;

import org.webrtc.StatsReport;

/**
 * One statistics report of a call, copied from the media engine's report.
 */
public class CallStatistic {

    public final String id;
    public final String type;
    public final double timestamp;
    public final StatsReport.Value[] values;

    public CallStatistic(String id, String type, double timestamp, StatsReport.Value[] values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[id: ").append(id).append(", type: ").append(type)
                .append(", timestamp: ").append(timestamp).append(", values: ");
        for (int i = 0; i < values.length; i++) {
            builder.append(values[i].name).append(": ").append(values[i].value);
            builder.append(i + 1 < values.length ? ", " : "");
        }
        return builder.append("]").toString();
    }
}
