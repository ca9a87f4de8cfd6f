/*
 * Private item carrying a typing state and a content type, which getItemType reports as TYPING.
 * fromJson reads both values from a nested message object. toJson writes them at the top level of
 * the object that PrivateItem.toJson builds.
 */
package com.ixroto.kandy.api.services.events2;

import android.text.TextUtils;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.event.privateevent.PrivateItem;
import com.ixroto.kandy.chat.sync.callbacks.ItemType;

import org.json.JSONException;
import org.json.JSONObject;

public final class TypingIndicationItem extends PrivateItem {
    private static final String TAG = "KandyTypingIndicationItem";
    /**
     * Null until fromJson sets it; toJson leaves it out when empty.
     */
    private String contentType;
    /**
     * Set by the one-argument constructor or by fromJson; after the no-argument constructor it
     * stays null until then.
     */
    private TypingState state;

    @Override
    public final String getTypeName() {
        // Every call returns the same class name, so the type can be recognized.
        return TypingIndicationItem.class.getName();
    }

    public TypingIndicationItem() {
    }

    public TypingIndicationItem(TypingState typingState) {
        state = typingState;
    }

    /**
     * Each missing key is logged and leaves its field unchanged. A missing message object
     * therefore changes nothing, and a missing state keeps the previous value. An unknown state
     * string becomes IDLE through TypingState.byState.
     */
    @Override
    public final void fromJson(JSONObject json) {
        JSONObject message = null;
        try {
            message = json.getJSONObject("message");
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "initFromJson:  " + e.getLocalizedMessage());
        }
        if (message != null) {
            try {
                this.state = TypingState.byState(message.getString("state"));
            } catch (JSONException e) {
                KandyLog.logError(TAG, "initFromJson:  missing state");
            }
            try {
                this.contentType = message.getString("contentType");
            } catch (JSONException e) {
                KandyLog.logError(TAG, "initFromJson:  missing contentType");
            }
        }
    }

    @Override
    public final ItemType getItemType() {
        return ItemType.TYPING;
    }

    /**
     * state must be non-null here, because getState() is called on it and only JSONException is
     * caught. For example, an item built with TYPING and no content type gives state typing and no
     * contentType key.
     */
    @Override
    public final JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("state", this.state.getState());
        } catch (JSONException ex) {
            KandyLog.logWarn(TAG, "toJson:  " + ex.getLocalizedMessage(), ex);
        }
        if (TextUtils.isEmpty(this.contentType)) {
            KandyLog.logWarn(TAG, "toJson:  mContentType is empty = " + this.contentType);
        } else {
            try {
                json.put("contentType", this.contentType);
            } catch (JSONException ex) {
                KandyLog.logWarn(TAG, "toJson:  " + ex.getLocalizedMessage(), ex);
            }
        }
        return json;
    }

    public final TypingState getState() {
        return this.state;
    }

    @Override
    public final String toString() {
        return "KandyTypingIndicationItem{State =" + this.state + ", ContentType= " + this.contentType + "}";
    }
}
