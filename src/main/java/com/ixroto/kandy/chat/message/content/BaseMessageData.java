/*
 * Holds the mime type, text and additional-data object shared by message contents, and maps them
 * to and from a flat json object under the keys "mimeType", "text" and "additional_data".
 * Subclasses supply the size, cursor loading, projection, content uri and message type.
 * exceedsSizeLimit combines the subclass size with the chat settings limit.
 */
package com.ixroto.kandy.chat.message.content;

import android.database.Cursor;
import android.net.Uri;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.events.model.JsonSerializable;
import com.ixroto.kandy.messaging.ChatService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the message data, serializable to and from json, with mime type, text and additional data.
 */
public abstract class BaseMessageData implements JsonSerializable, MediaMessageInfo {

    /** The additional data json object of the message content **/
    protected JSONObject additionalData;

    /** The message text **/
    protected String text;

    /**
     * The mime type of the message content **/
    protected String mimeType;

    /**
     * Default empty constructor of class
     */
    public BaseMessageData(){}

    /**
     * Create the message data with text payload
     * @param bodyText the message content text.
     */
    public BaseMessageData(String bodyText) {
        // A null bodyText leaves text null, so toJson leaves out the "text" key.
        if(bodyText != null) {
            this.text = bodyText;
        }
    }

    public boolean exceedsSizeLimit () {

        // Bytes are divided by 1,000,000 (decimal megabytes): 2,500,000 bytes gives 2.5, which
        // exceeds a limit of 2 but not a limit of 3.
        final float megabytes = getSize() / 1E06F;
        KandyCore.getInstance();
        // The comparison is strict, so a size exactly equal to the limit is still accepted.
        return megabytes > ChatService.getInstance().getSettings().getMaxCount();
    }

    protected abstract void loadFromCursor(Cursor cursor);

    @Override
    public void fromJson(JSONObject jsonObject) {
        // A null object only logs an error and leaves every field as it was.
        if(jsonObject == null) {
            KandyLog.logError("KandyBaseMessageData", "initFromJson: jsonObject: "+jsonObject);
            return;
        }

        // Each key is read in its own try block, so a missing key leaves only that field unchanged
        // while the other keys still load.
        try {
            this.mimeType = jsonObject.getString("mimeType");
        }catch (JSONException che) {
            KandyLog.logDebug("KandyBaseMessageData", "initFromJson: " + che.getLocalizedMessage());
        }

        try {
            this.text = jsonObject.getString("text");
        }catch (JSONException che) {
            KandyLog.logWarn("KandyBaseMessageData", "initFromJson: " + che.getLocalizedMessage());
        }

        try {
            // The value must be a json object; any other value leaves additionalData unchanged.
            this.additionalData = jsonObject.getJSONObject("additional_data");
        }catch (JSONException che) {
            KandyLog.logWarn("KandyBaseMessageData", "initFromJson: " + che.getLocalizedMessage());
        }

    }

    @Override
    public JSONObject toJson() {
        // Null fields are skipped, so data built with the default constructor serializes to an
        // empty object.
        final JSONObject messageJSONObject = new JSONObject();

        if (mimeType != null) {
            try {
                messageJSONObject.put("mimeType", mimeType);
            } catch (JSONException cue) {
                KandyLog.logWarn("KandyBaseMessageData", "toJson:  " + cue.getLocalizedMessage(), cue);
            }
        }
        if (text != null) {
            try {
                messageJSONObject.put("text", text);
            } catch (JSONException cue) {
                KandyLog.logWarn("KandyBaseMessageData", "toJson:  " + cue.getLocalizedMessage(), cue);
            }
        }
        if (additionalData != null) {
            try {
                messageJSONObject.put("additional_data", additionalData);
            } catch (JSONException cue) {
                KandyLog.logWarn("KandyBaseMessageData", "toJson:  " + cue.getLocalizedMessage(), cue);
            }
        }
        return messageJSONObject;
    }

    /**
     * @return the message text
     */
    @Override
    public final String getText() {
        return text;
    }

    @Override
    public final JSONObject getJsonObject() {
        // Returns the field itself, so changes made by a caller show up in later toJson output.
        return additionalData;
    }

    @Override
    public final String getMimeType() {
        return mimeType;
    }

    protected abstract String[] getProjection();

    protected abstract Uri getContentUri();

    protected abstract String getMessageType();
}
