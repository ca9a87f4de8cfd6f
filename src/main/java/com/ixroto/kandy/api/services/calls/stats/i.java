package com.ixroto.kandy.api.services.calls.stats;

public interface i {
    com.ixroto.kandy.api.services.calls.stats.RtpStatistics a();
    org.json.JSONObject toJson();
}
