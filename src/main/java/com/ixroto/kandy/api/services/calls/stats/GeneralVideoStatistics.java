/*
 * Holds the target and actual video encoder bitrates. populate fills them from a WebRTC stats map,
 * and fromJson and toJson exchange them with JSON under keys prefixed videoGeneral.
 */
package com.ixroto.kandy.api.services.calls.stats;

import com.ixroto.kandy.api.error.KandyLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of GeneralVideoCategory
 * 
 * 
 */
public final class GeneralVideoStatistics implements GeneralVideoCategory {
    
    int targetEncBitrate = 0;
    int actualEncBitrate = 0;
    
    /**
     * A missing or non-integer value, such as "12.5", makes parseInt throw. The warning is logged
     * and that bitrate keeps its earlier value, which is 0 on a new object.
     */
    @Override
    public void populate(final HashMap<String, String> stats) {
        try {
            targetEncBitrate = Integer.parseInt(stats.get("googTargetEncBitrate"));
        } catch (Exception e) {
            KandyLog.logWarn("KandyCallGeneralVideoRTPStatistics", "Error parsing mTargetEncBitrate : " + e);
        }
        
        try {
            actualEncBitrate = Integer.parseInt(stats.get("googActualEncBitrate"));
        } catch (Exception e) {
            KandyLog.logWarn("KandyCallGeneralVideoRTPStatistics", "Error parsing mActualEncBitrate : " + e);
        }
    }

	@Override
	public void fromJson(JSONObject jsonObject) {

		// optInt without a default yields 0 for an absent or non-numeric key.
		targetEncBitrate = jsonObject.optInt("videoGeneralTargetEncBitrate");
		actualEncBitrate = jsonObject.optInt("videoGeneralActualEncBitrate");

	}

	@Override
	public JSONObject toJson() {

		JSONObject jsonObject = new JSONObject();

		try{

			jsonObject.putOpt("videoGeneralTargetEncBitrate",targetEncBitrate);
			jsonObject.putOpt("videoGeneralActualEncBitrate",actualEncBitrate);

		}catch (JSONException e){

			KandyLog.logError("KandyCallGeneralVideoRTPStatistics","toJson:  " + e.getLocalizedMessage());

		}

		return jsonObject;
	}
}
