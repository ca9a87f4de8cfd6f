/*
 * Interface whose two members return a ReceiveAudioCategory and an org.json JSONObject.
 */
package com.ixroto.kandy.api.services.calls.stats;

public interface StatisticsProviderInfo {
    ReceiveAudioCategory a();
    org.json.JSONObject toJson();
}
