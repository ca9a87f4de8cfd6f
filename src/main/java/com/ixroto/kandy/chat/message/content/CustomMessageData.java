/*
 * Custom message content that carries a string map of user properties and an optional push text,
 * on top of the base mime type, text and additional data. It has no media behind it: the size is
 * zero, nothing is read from a cursor, there is no projection, uri or message type, and it is not
 * file backed. fromJson and toJson extend the base json with a "push_message" object holding
 * "text" and a "user_defined" object of string values.
 */
package com.ixroto.kandy.chat.message.content;

import android.database.Cursor;
import android.net.Uri;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.ContentType;
import com.ixroto.kandy.api.services.chats.MessageWithProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class extends {@link BaseMessageData} and implements {@link MessageWithProperties}.
 * <p>
 * It represents a custom message with user defined properties and an optional push text.
 */
public final class CustomMessageData extends BaseMessageData implements MessageWithProperties {

    private Map<String, String> userData;

    private String pushText;

    /**
     * Default empty constructor of class
     */
    public CustomMessageData() {
        super();
    }

    /**
     * Create a custom message data from user data, push text and mime type
     */
    public CustomMessageData(final Map<String, String> userData, final String pushText, final String mimeType) {
        // The map is kept as given, so later changes by the caller show up in getProperties and
        // toJson; a null map means no "user_defined" key is written.
        this.userData = userData;
        this.pushText = pushText;
        this.mimeType = mimeType;
    }

    @Override
    protected final void loadFromCursor(Cursor cursor) {
        //nothing to do, none of the fields need to be loaded from a cursor
    }

    @Override
    public final void fromJson(JSONObject jsonObject) {
        // The base class reads mimeType, text and additional_data first; the custom keys are
        // layered on top.
        super.fromJson(jsonObject);

        //get push message if there
        if (jsonObject.has("push_message")) {
            try {
                // "push_message" must be an object with a "text" entry; on failure pushText keeps
                // its previous value.
                pushText = jsonObject.getJSONObject("push_message").getString("text");
            } catch (JSONException cke) {
                KandyLog.logWarn("KandyContactMessageData",
                        "initFromJson: for key: KEY_CUSTOM_ITEM_PUSH err: " + cke.getMessage());
                cke.printStackTrace();
            }
        }

        //get user data if there
        if (jsonObject.has("user_defined")) {
            JSONObject usrDataJsonObj;
            try {
                usrDataJsonObj = jsonObject.getJSONObject("user_defined");
            } catch (JSONException cke) {
                KandyLog.logWarn("KandyContactMessageData",
                        "initFromJson: for key: KEY_CUSTOM_USER_DEFINED_DATA err: " + cke.getMessage());
                cke.printStackTrace();
                // This return only skips the user-defined entries; the push text parsed above is
                // kept.
                return;
            }

            Iterator<String> iter = usrDataJsonObj.keys();

            // Entries are merged into any existing map: with {a=1} already present and json
            // {"a":"2","b":"3"}, the result is {a=2, b=3}.
            if (userData == null) {
                userData = new HashMap<>(usrDataJsonObj.length());
            }

            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    // A value that fails to read is logged and skipped, and the remaining keys are
                    // still copied.
                    String value = usrDataJsonObj.getString(key);
                    userData.put(key, value);

                } catch (JSONException ce) {
                    KandyLog.logWarn("KandyContactMessageData",
                            "initFromJson: for key: " + key + " err: " + ce.getMessage());
                    ce.printStackTrace();
                }
            }
        }
    }

    @Override
    public final Map<String, String> getProperties() {
        return userData;
    }

    @Override
    public final long getSize() {
        // Zero bytes means exceedsSizeLimit returns false unless the configured limit is negative.
        return 0;
    }

    @Override
    public final JSONObject toJson() {
        final JSONObject jsonObject = super.toJson();

        //set the push message if there
        if (pushText != null) {
            // The push text is wrapped as {"text": ...} under "push_message", which is the same
            // shape fromJson reads.
            JSONObject pushMessage = new JSONObject();
            try {
                pushMessage.put("text", pushText);
                jsonObject.put("push_message", pushMessage);
            } catch (JSONException cke) {
                KandyLog.logWarn("KandyContactMessageData",
                        "toJson: for key: KEY_CUSTOM_ITEM_PUSH err: " + cke.getMessage());
                cke.printStackTrace();
            }
        }

        if (userData != null) {
            JSONObject attrJsonObj = new JSONObject();
            for (String key : userData.keySet()) {
                String value = userData.get(key);
                try {
                    attrJsonObj.put(key, value);
                } catch (JSONException ce) {
                    KandyLog.logWarn("KandyContactMessageData",
                            "toJson: for key: " + key + " err: " + ce.getMessage());
                    ce.printStackTrace();
                }
            }

            try {
                // An empty map still writes an empty "user_defined" object, which is different
                // from a null map, which writes nothing.
                jsonObject.put("user_defined", attrJsonObj);
            } catch (JSONException ce) {
                KandyLog.logWarn("KandyContactMessageData",
                        "toJson: for key: KEY_CUSTOM_USER_DEFINED_DATA err: " + ce.getMessage());
                ce.printStackTrace();
            }

        }

        return jsonObject;
    }

    @Override
    public final ContentType getContentType() {
        return ContentType.CUSTOM;
    }

    @Override
    protected final String[] getProjection() {
        return null;
    }

    @Override
    protected final String getMessageType() {
        return null;
    }

    @Override
    protected final Uri getContentUri() {
        return null;
    }

    @Override
    public final boolean isFileBacked() {
        return false;
    }
}
