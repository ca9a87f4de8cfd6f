/*
 * Holds general audio connection statistics: local and remote candidate types, local and remote
 * addresses, and packet and byte counters. populate fills them from a WebRTC stats map. fromJson
 * and toJson convert them to and from a JSON object under different key names, all prefixed
 * audioGeneral.
 */
package com.ixroto.kandy.api.services.calls.stats;

import com.ixroto.kandy.api.error.KandyLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of GeneralAudioCategory
 * 
 */
public final class GeneralAudioStatistics implements GeneralAudioCategory {

	private static String logTag = "KandyCallGeneralAudioRTPStatistics";
	
	String localCandidateType;
	String remoteCandidateType;
	String localAddress;
	String remoteAddress;
	int packetsSent = 0;
	long bytesReceived = 0;
	long bytesSent = 0;

	/**
	 * Each number is parsed in its own try, so one bad value does not stop the rest. A missing key
	 * makes the parse throw on null; the warning is logged and the field keeps its earlier value,
	 * which is 0 on a new object. The four strings are taken as given and become null when absent.
	 */
	@Override
	public void populate(final HashMap<String, String> stats) {
	    localCandidateType = stats.get("googLocalCandidateType");
	    remoteCandidateType = stats.get("googRemoteCandidateType");
	    localAddress = stats.get("googLocalAddress");
	    remoteAddress = stats.get("googRemoteAddress");
	    try {
	        packetsSent = Integer.parseInt(stats.get("packetsSent"));
	    } catch(Exception e) {
	        KandyLog.logWarn(logTag, "Error parsing packetsSent : " + e);
	    }

	    try {
	    	bytesReceived = Long.parseLong(stats.get("bytesReceived"));
	    } catch (Exception e) {
	    	KandyLog.logWarn(logTag, "Error parsing bytesReceived : " + e);
	    }

	    try {
	        bytesSent = Long.parseLong(stats.get("bytesSent"));
	    } catch (Exception e) {
	        KandyLog.logWarn(logTag, "Error parsing bytesSent : " + e);
	    }
	}

	@Override
	public void fromJson(JSONObject jsonObject) {

		localCandidateType = jsonObject.optString("audioGeneralLocalCandidateType");
		remoteCandidateType = jsonObject.optString("audioGeneralRemoteCandidateType");
		localAddress = jsonObject.optString("audioGeneralLocalClientIp");
		remoteAddress = jsonObject.optString("audioGeneralRemoteClientIp");
		packetsSent = jsonObject.optInt("audioGeneralPacketsSent",0);
		bytesReceived = jsonObject.optLong("audioGeneralBytesReceived",0L);
		bytesSent = jsonObject.optLong("audioGeneralBytesSent",0L);
	}

	/**
	 * putOpt leaves out null values, so a missing address is omitted here, and fromJson later
	 * reads it back as an empty string through optString.
	 */
	@Override
	public JSONObject toJson() {

		JSONObject jsonObject = new JSONObject();

		try{
			jsonObject.putOpt("audioGeneralLocalCandidateType", localCandidateType);
			jsonObject.putOpt("audioGeneralRemoteCandidateType", remoteCandidateType);
			jsonObject.putOpt("audioGeneralLocalClientIp", localAddress);
			jsonObject.putOpt("audioGeneralRemoteClientIp", remoteAddress);
			jsonObject.putOpt("audioGeneralPacketsSent", packetsSent);
			jsonObject.putOpt("audioGeneralBytesReceived", bytesReceived);
			jsonObject.putOpt("audioGeneralBytesSent", bytesSent);
		}catch(JSONException e){

			KandyLog.logError(logTag, "toJson:  " + e.getLocalizedMessage());

		}

		return jsonObject;
	}
}
