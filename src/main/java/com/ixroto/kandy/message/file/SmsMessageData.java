package com.ixroto.kandy.message.file;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.events.model.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Minimal SMS data read from json: sender, recipient and timestamp.
 */
public final class SmsMessageData implements JsonSerializable {


    /**
     * The addressTo field **/
    protected String addressTo;
    /**
     * The addressFrom field **/
    protected String addressFrom;

    /**
     * The timestamp field **/
    protected String timestamp;


    /**
     * Load the member values from the json object
     *
     * @param jsonObject the json object to fill the message data with
     * @see JsonSerializable
     */
    @Override
    public final void fromJson(JSONObject jsonObject) {
        // Each key is read in its own try, so a missing key leaves only that field unchanged (null
        // on a new object) and the rest are still read. A null jsonObject throws
        // NullPointerException, since only JSONException is caught.
        try {
            addressFrom = jsonObject.getString("addressFrom");
        } catch (JSONException che) {
            KandyLog.logDebug("KandyBaseSMSData", "initFromJson: " + che.getLocalizedMessage());
        }

        try {
            addressTo = jsonObject.getString("addressTo");
        } catch (JSONException che) {
            KandyLog.logDebug("KandyBaseSMSData", "initFromJson: " + che.getLocalizedMessage());
        }

        try {
            timestamp = jsonObject.getString("timestamp");
        } catch (JSONException che) {
            KandyLog.logDebug("KandyBaseSMSData", "initFromJson: " + che.getLocalizedMessage());
        }
    }

    /**
     * This always returns null. Nothing here writes these fields back to json.
     */
    @Override
    public final JSONObject toJson() {
        return null;
    }

}
