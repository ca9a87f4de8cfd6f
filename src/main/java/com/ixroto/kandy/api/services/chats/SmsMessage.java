/*
 * An SMS built on the chat-content ChatMessage base. The recipient number becomes a UserUri paired
 * with a single space, and the source and destination strings are kept separately. toJson nests
 * the enriched base JSON under "message" in a new outer object. The byte-taking constructor turns
 * on the SMB sender override, which also puts the flag and destination on the outer object and
 * forces contentType to "text". fromJson recomputes incoming for history events from the active
 * user.
 */
package com.ixroto.kandy.api.services.chats;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.chat.message.content.ChatMessage;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsMessage extends ChatMessage {
    private static final String TAG = "w";

    public SmsMessage(String destination, String source, String text) throws KandyGeneralException{
        super(new UserUri(destination, " "), text);

        this.source = source;
        this.destination = destination;
    }

    /**
     * The byte argument is never read; it only selects this overload, which switches on the sender
     * override.
     */
    public SmsMessage(String destination, String source, String text, byte b) throws KandyGeneralException{
        super(new UserUri(destination, " "), text);

        this.source = source;
        this.destination = destination;

        // Kept as the string "true", which toJson writes verbatim as overrideSenderWithSMB.
        overrideSenderWithSmb = "true";
    }

    @Override
    public final void fromJson(JSONObject json) {
        super.fromJson(json);

        if (historyEvent) {
            String me = Kandy.getSessionService().getActiveUser().getUserId();
            if ((me != null) && (sender != null)) {
                // Incoming means the sender URI differs from the active user id.
                incoming = !me.equals(sender.getUri());
                KandyLog.logDebug(TAG, "initFromJson:  isIncoming = " + incoming);
            } else
                KandyLog.logError(TAG, "initFromJson:  me == null");
        }
    }

    @Override
    public final JSONObject toJson() {
        JSONObject json = super.toJson();
        // Source and destination are left out of the inner object when they are null.
        if (null != source) {
            try {
                json.put("source", source);
            } catch (JSONException e) {
                KandyLog.logWarn(TAG, "toJson:  " + e.getLocalizedMessage(), e);
            }
        }
        if (null != destination) {
            try {
                json.put("destination", destination);
            } catch (JSONException e) {
                KandyLog.logWarn(TAG, "toJson:  " + e.getLocalizedMessage(), e);
            }
        }
        JSONObject object = content != null ? content.toJson() : null;
        try {
            // With null content, org.json's put removes the "message" key instead of storing a
            // null.
            json.put("message", object);
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "toJson:  " + e.getLocalizedMessage(), e);
        }
        try {
            // getUuid must not return null: the resulting NullPointerException is not a
            // JSONException and escapes this handler.
            json.put("UUID", getUuid().toString());
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "toJson:  " + e.getLocalizedMessage(), e);
        }

        JSONObject param = new JSONObject();
        // With the override, the outer object gets the flag and destination, for example
        // {"overrideSenderWithSMB":"true","destination":"D","message":{...}}.
        if (null != overrideSenderWithSmb) {
            try {
                param.put("overrideSenderWithSMB", overrideSenderWithSmb);
            } catch (JSONException e) {
                KandyLog.logWarn(TAG, "toJson:  " + e.getLocalizedMessage(), e);
            }
            if (null != destination) {
                try {
                    param.put("destination", destination);
                } catch (JSONException e) {
                    KandyLog.logWarn(TAG, "toJson:  " + e.getLocalizedMessage(), e);
                }
            }
            try {
                // "TEXT" lower-cased with a fixed locale always yields "text".
                json.put("contentType", ContentType.TEXT.toString().toLowerCase(Locale.ENGLISH));
            } catch (JSONException e) {
                KandyLog.logWarn(TAG, "toJson:  " + e.getLocalizedMessage(), e);
            }
        } else if (null != destination) {
            try {
                json.put("destination", destination);
            } catch (JSONException e) {
                KandyLog.logWarn(TAG, "toJson:  " + e.getLocalizedMessage(), e);
            }
        }

        try {
            // The inner object already holds the content under "message", so the outer "message"
            // wraps the whole inner object.
            param.put("message", json);
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "toJson:  " + e.getLocalizedMessage(), e);
        }

        return param;
    }

    @Override
    public final KandyMessageType getMessageType() {
        return KandyMessageType.SMS;
    }

    /**
     * Set only by the constructors; a later fromJson does not touch them here.
     */
    private String source;
    private String destination;
    private String overrideSenderWithSmb;

    /**
     * The destination string exactly as passed in, which may be null.
     */
    public final String getDestinationNumber() {
        return destination;
    }
}
