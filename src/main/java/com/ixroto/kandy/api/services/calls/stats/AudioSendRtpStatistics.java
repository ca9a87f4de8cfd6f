/*
 * Holds the audio-send counters and codec name from one statistics report. populate reads them
 * from a map keyed by raw stat names, and fromJson and toJson exchange them under
 * audioSend-prefixed keys.
 */
package com.ixroto.kandy.api.services.calls.stats;

import java.util.HashMap;

import com.ixroto.kandy.api.error.KandyLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioSendRtpStatistics implements SendAudioCategory
{
    long bytesSent = 0;
    int packetsSent = 0;
    String codecName;

    @Override
    public final void populate(HashMap<String, String> map)
    {
        try
        {
            // A missing or non-numeric value makes the parse throw; the error is caught and
            // logged, and the field keeps its earlier value (0 on a new object). packetsSent below
            // is handled the same way.
            bytesSent = Long.parseLong(map.get("bytesSent"));
        }
        catch (Exception e) {KandyLog.logWarn("KandyCallSendAudioRTPStatistics", "Error parsing mBytesSent : " + e);}

        try
        {
            packetsSent = Integer.parseInt(map.get("packetsSent"));
        }
        catch (Exception e) {KandyLog.logWarn("KandyCallSendAudioRTPStatistics", "Error parsing mPacketsSent : " + e);}

        codecName = map.get("googCodecName");
    }

    @Override
    public final void fromJson(JSONObject object)
    {
        // The opt readers never throw: absent keys give 0, and an absent codec name gives an empty
        // string rather than null.
        bytesSent = object.optLong("audioSendBytesSent");
        packetsSent = object.optInt("audioSendPacketsSent");
        codecName = object.optString("audioSendCodecName");
    }

    @Override
    public final JSONObject toJson()
    {
        JSONObject obj = new JSONObject();

        try
        {
            obj.putOpt("audioSendBytesSent", this.bytesSent);
            obj.putOpt("audioSendPacketsSent", this.packetsSent);
            // putOpt leaves the key out when codecName is null, as it is after populate with no
            // googCodecName entry.
            obj.putOpt("audioSendCodecName", this.codecName);
        }
        catch (JSONException e)
        {
            KandyLog.logError("KandyCallSendAudioRTPStatistics", "toJson:  " + e.getLocalizedMessage());
        }

        return obj;
    }
}
