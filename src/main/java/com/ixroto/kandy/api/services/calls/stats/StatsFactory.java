/*
 * Turns one WebRTC statistics entry into the matching RtpStatistics object, chosen by the entry id
 * and by which keys are present, and fills it from the entry's name-value pairs.
 */
package com.ixroto.kandy.api.services.calls.stats;

import java.util.HashMap;

import org.webrtc.StatsReport;

/**
 * Concrete factory class for creating Stats objects
 * 
 */
public final class StatsFactory {

	/**
	 * Create object of class RTPStatistics based on StatisticEntry values
	 * 
	 * @param statsEntry
	 * @return
	 */
	public static RtpStatistics createStats(final StatisticEntry statsEntry) {
		RtpStatistics stats = null;
		StatsReport.Value[] values = statsEntry.values;
		HashMap<String, String> valsMap = new HashMap<String, String>();
		// If a name appears more than once, the last value is kept.
		for (StatsReport.Value val : values) {
			valsMap.put(val.name, val.value);
		}

		if (statsEntry.id.equals("Conn-audio-1-0")) {
			stats = new GeneralAudioStatistics();
		} else if (statsEntry.id.equals("bweforvideo")) {
			stats = new GeneralVideoStatistics();
		} else if (statsEntry.id.startsWith("ssrc_")
				&& statsEntry.id.endsWith("recv")) {
			// Entries whose ids start with ssrc_ are told apart by key. For example, an id ending
			// in recv that carries audioOutputLevel becomes ReceiveAudioStatistics, and one that
			// carries googFrameHeightReceived becomes ReceiveVideoStatistics.
			if (valsMap.containsKey("audioOutputLevel")) {
				stats = new ReceiveAudioStatistics();
			} else if (valsMap.containsKey("googFrameHeightReceived")) {
				stats = new ReceiveVideoStatistics();
			}
		} else if (statsEntry.id.startsWith("ssrc_")
				&& statsEntry.id.endsWith("send")) {
			if (valsMap.containsKey("audioInputLevel")) {
				stats = new AudioSendRtpStatistics();
			} else if (valsMap.containsKey("googFrameHeightSent")) {
				stats = new VideoSendRtpStatistics();
			}
		}
		if (stats != null) {
			stats.populate(valsMap);
		}
		// The result is null when no id or key rule matches, so callers must check it before use.
		return stats;
	}
}
