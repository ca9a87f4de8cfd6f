/*
 * Base for deletion events that adds one shared helper, which turns a JSON object's conversation
 * id and type into a user address or yields null. Subclasses call it after the base KandyEvent
 * fields are parsed, either on the whole payload or on each array entry.
 */
package com.ixroto.kandy.api.services.events2;

import android.text.TextUtils;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.AddressType;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.Statistics;
import com.ixroto.kandy.events.model.KandyEvent;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractDeletedEvent extends KandyEvent {
    private static final String TAG = "KandyAbstractDeletedEvent";

    /**
     * Returns null for a null object, a missing or empty id or type, a type other than exactly
     * lowercase single or group, or a caught exception, which is only logged at debug level. For
     * example, id abc with type group yields a GROUP address built from UserUri.normalizeUri of
     * abc, while type Group yields null.
     */
    protected static Statistics parseConversation(JSONObject obj) {
        Statistics s = null;
        if (obj != null) {
            try {
                String conversationId = obj.getString("conversation_id");
                String chatType = obj.getString("conversation_type");
                if (!(TextUtils.isEmpty(chatType) || TextUtils.isEmpty(conversationId))) {
                    if ("single".equals(chatType)) {
                        return new UserUri(conversationId, AddressType.CONTACT);
                    }
                    if ("group".equals(chatType)) {
                        return new UserUri(UserUri.normalizeUri(conversationId), AddressType.GROUP);
                    }
                }
            } catch (JSONException ex) {
                KandyLog.logDebug(TAG, "initFromJson: " + ex.getLocalizedMessage());
            } catch (KandyGeneralException ex) {
                KandyLog.logDebug(TAG, "initFromJson: " + ex.getLocalizedMessage());
            }
        }
        return s;
    }

    @Override
    public void fromJson(JSONObject object) {
        super.fromJson(object);
    }
}
