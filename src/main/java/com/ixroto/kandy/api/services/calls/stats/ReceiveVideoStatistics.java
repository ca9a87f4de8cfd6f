/*
 * Holds received-video statistics: bytes received, frame height, width and rate, and codec name.
 * populate reads them from a WebRTC stats map using goog-prefixed frame keys. fromJson and toJson
 * carry the same five values under keys prefixed videoReceive.
 */
package com.ixroto.kandy.api.services.calls.stats;

import com.ixroto.kandy.api.error.KandyLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of ReceiveVideoCategory
 * 
 * 
 */
public final class ReceiveVideoStatistics implements ReceiveVideoCategory {
    
    long bytesReceived = 0;
    int frameHeight = 0;
    int frameWidth = 0;
    int frameRate = 0;
    String codecName;
    
    /**
     * Each number is parsed on its own, so one failure does not skip the others; a missing or
     * non-integer entry logs a warning and keeps the field's earlier value, which is 0 on a new
     * object. Example: googFrameWidthReceived "640" and googFrameHeightReceived "480" set
     * frameWidth to 640 and frameHeight to 480.
     */
    @Override
    public void populate(final HashMap<String, String> stats) {
        try {
            bytesReceived = Long.parseLong(stats.get("bytesReceived"));
        } catch (Exception e) {
            KandyLog.logWarn("KandyCallReceiveVideoRTPStatistics", "Error parsing mBytesReceived : " + e);
        }
        
        try {
            frameHeight = Integer.parseInt(stats.get("googFrameHeightReceived"));
        } catch (Exception e) {
            KandyLog.logWarn("KandyCallReceiveVideoRTPStatistics", "Error parsing mFrameHeightReceived : " + e);
        }
        
        try {
            frameWidth = Integer.parseInt(stats.get("googFrameWidthReceived"));
        } catch (Exception e) {
            KandyLog.logWarn("KandyCallReceiveVideoRTPStatistics", "Error parsing mFrameWidthReceived : " + e);
        }
        
        try {
            frameRate = Integer.parseInt(stats.get("googFrameRateReceived"));
        } catch (Exception e) {
            KandyLog.logWarn("KandyCallReceiveVideoRTPStatistics", "Error parsing mFrameRateRecevied : " + e);
        }
        
        try {
            // Unlike the numbers, an absent codec name replaces the old one with null.
            codecName = stats.get("googCodecName");
        } catch (Exception e) {
            KandyLog.logWarn("KandyCallReceiveVideoRTPStatistics", "Error parsing mCodecName : " + e);
        }
    }

    @Override
    public void fromJson(JSONObject jsonObject) {

        // Absent keys read as 0 for numbers and as an empty string for the codec, so each call
        // overwrites all five fields.
        bytesReceived = jsonObject.optLong("videoReceiveBytesReceived");
        frameHeight = jsonObject.optInt("videoReceiveFrameHeightReceived");
        frameWidth = jsonObject.optInt("videoReceiveFrameWidthReceived");
        frameRate = jsonObject.optInt("videoReceiveFrameRateReceived");
        codecName = jsonObject.optString("videoReceiveCodecName");
    }

    @Override
    public JSONObject toJson() {

        JSONObject jsonObject = new JSONObject();

        try{

            jsonObject.putOpt("videoReceiveBytesReceived", bytesReceived);
            jsonObject.putOpt("videoReceiveFrameHeightReceived", frameHeight);
            jsonObject.putOpt("videoReceiveFrameWidthReceived", frameWidth);
            jsonObject.putOpt("videoReceiveFrameRateReceived", frameRate);
            // putOpt leaves out a null codec name rather than writing it as a JSON null.
            jsonObject.putOpt("videoReceiveCodecName", codecName);

        }catch(JSONException e){

            KandyLog.logError("KandyCallReceiveVideoRTPStatistics","toJson:  " + e.getLocalizedMessage());

        }

        return jsonObject;

    }
}
