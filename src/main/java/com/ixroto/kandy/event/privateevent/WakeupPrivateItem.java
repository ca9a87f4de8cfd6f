/*
 * Wakeup item whose only state is a session id, which is read from the event's "UUID" field or set
 * directly. getTypeName returns it, so PrivateEvent uses it as the event text and its "UUID".
 */
package com.ixroto.kandy.event.privateevent;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.chat.sync.callbacks.ItemType;

import org.json.JSONException;
import org.json.JSONObject;

public final class WakeupPrivateItem extends PrivateItem {
    private String sessionId;

    public WakeupPrivateItem() {
        super();
    }

    public final void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public final void fromJson(final JSONObject json) {
        try {
            // When "UUID" is missing the error is logged, and any session id that was set earlier
            // is kept.
            sessionId = json.getString("UUID");
        } catch (JSONException e) {
            KandyLog.logError("KandyPrivateWakeupItem",
                    "initFromJson:  no session id");
        }
    }

    @Override
    public final ItemType getItemType() {
        return ItemType.WAKEUP;
    }

    @Override
    public final String getTypeName() {
        return sessionId;
    }
}
