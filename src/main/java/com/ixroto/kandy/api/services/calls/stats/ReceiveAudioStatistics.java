/*
 * Holds received-audio statistics for a call and exposes them through the ReceiveAudioCategory
 * getters. populate fills only six values from a WebRTC stats map: current delay, jitter buffer,
 * packets received, packets lost, bytes received and codec name. The quality fields (average MOS,
 * weighted and maximum jitter and latency, and the interval packet counts) are filled only by
 * fromJson. toJson writes the same thirteen audioReceive keys that fromJson reads, so a JSON round
 * trip keeps them.
 */
package com.ixroto.kandy.api.services.calls.stats;

import com.ixroto.kandy.api.error.KandyLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of ReceiveAudioCategory
 * 
 */
public final class ReceiveAudioStatistics implements ReceiveAudioCategory {

    String codecName;
	int currentDelayMs = 0;
    int jitterBufferMs = 0;
    int receivedPackets = 0;
    int receivedPacketsLost = 0;
    long bytesReceived = 0;
    float callMos;
    float averageCallMos = 0;
    int weightedAverageJitter = 0;
    int maximumJitter = 0;
    int weightedAverageLatency = 0;
    int maximumLatency = 0;
    /**
     * Interval counters, set only from JSON and read back by getIntervalReceivedPackets and
     * getIntervalReceivedPacketsLost.
     */
    int intervalReceivedPackets = 0;
    int intervalReceivedPacketsLost = 0;
    float mos = -1.0f;

    /**
     * Each numeric value is parsed in its own try, so a missing or malformed entry logs a warning
     * and leaves only that field at its previous value, which is 0 on a new object. Example:
     * packetsReceived "500" and packetsLost "7" set receivedPackets to 500 and receivedPacketsLost
     * to 7, while a packetsLost of "7.0" would throw and leave that field unchanged.
     */
    @Override
    public void populate(final HashMap<String, String> stats) {
        try {
            currentDelayMs = Integer.parseInt(stats.get("googCurrentDelayMs"));
        } catch (Exception e) {
            KandyLog.logWarn("KandyCallReceiveAudioRTPStatistics", "Error parsing mAverageLatency : " + e);
        }
        
        try {
            jitterBufferMs = Integer.parseInt(stats.get("googJitterBufferMs"));
        } catch (Exception e) {
            KandyLog.logWarn("KandyCallReceiveAudioRTPStatistics", "Error parsing mJitter : " + e);
        }
        
        try {
            receivedPackets = Integer.parseInt(stats.get("packetsReceived"));
        } catch (Exception e) {
            KandyLog.logWarn("KandyCallReceiveAudioRTPStatistics", "Error parsing mReceivedPackets : " + e);
        }
        
        try {
            receivedPacketsLost = Integer.parseInt(stats.get("packetsLost"));
        } catch (Exception e) {
            KandyLog.logWarn("KandyCallReceiveAudioRTPStatistics", "Error parsing mReceivedPacketsLost : " + e);
        }
        
        try {
            bytesReceived = Long.parseLong(stats.get("bytesReceived"));
        } catch (Exception e) {
            KandyLog.logWarn("KandyCallReceiveAudioRTPStatistics", "Error parsing mBytesReceived : " + e);
        }
        
        try {
            // This is a plain map lookup, so an absent codec sets codecName to null rather than
            // keeping the old value.
            codecName = stats.get("googCodecName");
        } catch (Exception e) {
            KandyLog.logWarn("KandyCallReceiveAudioRTPStatistics", "Error parsing mCodecName : " + e);
        }
    }

	@Override
	public void fromJson(JSONObject jsonObject) {

		// With no default given, optInt and optLong return 0 and optString returns an empty string
		// for any absent key, so every field is overwritten on each call.
		currentDelayMs = jsonObject.optInt("audioReceiveCurrentDelayMs");
		jitterBufferMs = jsonObject.optInt("audioReceiveJitterBufferMs");
		receivedPackets = jsonObject.optInt("audioReceivePacketsReceived");
		receivedPacketsLost = jsonObject.optInt("audioReceivePacketsLost");
		bytesReceived = jsonObject.optLong("audioReceiveBytesReceived");
		codecName = jsonObject.optString("audioReceiveCodecName");
		// optDouble is given a default of 0, so averageCallMos reads as 0 when the key is absent.
		averageCallMos = (float)jsonObject.optDouble("audioReceiveAverageCallmos", 0);
		weightedAverageJitter = jsonObject.optInt("audioReceiveWeightedAverageJitter");
		maximumJitter = jsonObject.optInt("audioReceiveMaximumJitter");
		weightedAverageLatency = jsonObject.optInt("audioReceiveWeightedAverageLatency");
		maximumLatency = jsonObject.optInt("audioReceiveMaximumLatency");
		intervalReceivedPackets = jsonObject.optInt("audioReceiveIntervalReceivedPackets");
		intervalReceivedPacketsLost = jsonObject.optInt("audioReceiveIntervalReceivedPacketsLost");

	}

	@Override
	public JSONObject toJson() {

		JSONObject jsonObject = new JSONObject();

		try {

			jsonObject.putOpt("audioReceiveCurrentDelayMs", currentDelayMs);
			jsonObject.putOpt("audioReceiveJitterBufferMs", jitterBufferMs);
			jsonObject.putOpt("audioReceivePacketsReceived", receivedPackets);
			jsonObject.putOpt("audioReceivePacketsLost", receivedPacketsLost);
			jsonObject.putOpt("audioReceiveBytesReceived", bytesReceived);
			// putOpt skips a null codec name, so this key is absent from the output until a codec
			// name has been set.
			jsonObject.putOpt("audioReceiveCodecName", codecName);
			jsonObject.putOpt("audioReceiveAverageCallmos",averageCallMos);
			jsonObject.putOpt("audioReceiveWeightedAverageJitter", weightedAverageJitter);
			jsonObject.putOpt("audioReceiveMaximumJitter", maximumJitter);
			jsonObject.putOpt("audioReceiveWeightedAverageLatency", weightedAverageLatency);
			jsonObject.putOpt("audioReceiveMaximumLatency", maximumLatency);
			jsonObject.putOpt("audioReceiveIntervalReceivedPackets", intervalReceivedPackets);
			jsonObject.putOpt("audioReceiveIntervalReceivedPacketsLost", intervalReceivedPacketsLost);

		} catch(JSONException e){

			KandyLog.logError("KandyCallReceiveAudioRTPStatistics","toJson:  " + e.getLocalizedMessage());

		}

		return jsonObject;

	}

	@Override
	public int getCurrentDelayMs() {
		return currentDelayMs;
	}
	
	@Override
	public int getJitterBufferMs() {
		return jitterBufferMs;
	}

	@Override
	public int getReceivedPackets() {
		return receivedPackets;
	}

	@Override
	public int getReceivedPacketsLost() {
		return receivedPacketsLost;
	}

	@Override
	public float getMos() {
		return mos;
	}

	@Override
	public int getIntervalReceivedPacketsLost() {
		return intervalReceivedPacketsLost;
	}
	
	@Override
	public int getIntervalReceivedPackets() {
		return intervalReceivedPackets;
	}
}
