/*
 * Holds the video-send byte count, codec name and sent frame height, width and rate from one
 * statistics report. populate parses each numeric value independently from a map of raw stat
 * names, so one bad value does not stop the rest. fromJson and toJson use videoSend-prefixed keys
 * that sit beside the other categories' keys in the combined object.
 */
package com.ixroto.kandy.api.services.calls.stats;

import java.util.HashMap;

import com.ixroto.kandy.api.error.KandyLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoSendRtpStatistics implements SendVideoCategory
{
    long bytesSent = 0;
    String codecName;
    int frameHeight = 0;
    int frameWidth = 0;
    int frameRate = 0;

    @Override
    public final void populate(HashMap<String, String> map)
    {
        try
        {
            // A missing key makes the parse receive null and throw. The error is logged, and the
            // field keeps its earlier value, which is 0 on a new object.
            bytesSent = Long.parseLong(map.get("bytesSent"));
        }
        catch (Exception e) {KandyLog.logWarn("KandyCallSendVideoRTPStatistics", "Error parsing mBytesSent : " + e);}

        try
        {
            frameHeight = Integer.parseInt(map.get("googFrameHeightSent"));
        }
        catch (Exception e) {KandyLog.logWarn("KandyCallSendVideoRTPStatistics", "Error parsing mFrameHeightSent : " + e);}

        try
        {
            frameWidth = Integer.parseInt(map.get("googFrameWidthSent"));
        }
        catch (Exception e) {KandyLog.logWarn("KandyCallSendVideoRTPStatistics", "Error parsing mFrameWidthSent : " + e);}

        try
        {
            frameRate = Integer.parseInt(map.get("googFrameRateSent"));
        }
        catch (Exception e) {KandyLog.logWarn("KandyCallSendVideoRTPStatistics", "Error parsing mFrameRateSent : " + e);}

        try
        {
            // The codec name is copied as is, so an absent key leaves it null instead of raising.
            codecName = map.get("googCodecName");
        }
        catch (Exception e)
        {
            KandyLog.logWarn("KandyCallSendVideoRTPStatistics", "Error parsing mCodecName : " + e);
        }
    }

    @Override
    public final void fromJson(JSONObject object)
    {
        // Missing keys give 0, and the codec name becomes an empty string rather than null.
        bytesSent = object.optLong("videoSendBytesSent");
        codecName = object.optString("videoSendCodecName");
        frameHeight = object.optInt("videoSendFrameHeightSent");
        frameWidth = object.optInt("videoSendFrameWidthSent");
        frameRate = object.optInt("videoSendFrameRateSent");
    }

    @Override
    public final JSONObject toJson()
    {
        JSONObject obj = new JSONObject();

        try
        {
            // putOpt skips null values, so a null codecName leaves its key out of the object.
            obj.putOpt("videoSendBytesSent", this.bytesSent);
            obj.putOpt("videoSendCodecName", this.codecName);
            obj.putOpt("videoSendFrameHeightSent", this.frameHeight);
            obj.putOpt("videoSendFrameWidthSent", this.frameWidth);
            obj.putOpt("videoSendFrameRateSent", this.frameRate);
        }
        catch (JSONException e)
        {
            KandyLog.logError("KandyCallSendVideoRTPStatistics", "toJson:  " + e.getLocalizedMessage());
        }

        return obj;
    }
}
