/*
 * An event that carries one flag, read from JSON, telling whether read notifications may be sent,
 * and that reports PROFILE_ALLOW_SEND_READ as its event type.
 */
package com.ixroto.kandy.api.services.profile;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.events.model.EventType;
import com.ixroto.kandy.events.model.KandyEvent;

import org.json.JSONException;
import org.json.JSONObject;

public final class AllowSendReadProfileParams extends KandyEvent implements ReadReceiptSetting {

    private boolean allowReadNotification;

    public boolean isAllowReadNotification() {
        return allowReadNotification;
    }

    @Override
    public void fromJson(final JSONObject jsonObject) {
        super.fromJson(jsonObject);
        // The base class receives the object before this check. A null object or a missing key
        // leaves the flag as it was, which is false on a new instance.
        if (jsonObject == null || !jsonObject.has("allowReadNotification")) {
            return;
        }
        try {
            this.allowReadNotification = jsonObject.getBoolean("allowReadNotification");
        } catch (final JSONException e) {
            KandyLog.logWarn("KandyAllowSendReadEvent", "initFromJson:  " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public EventType getEventType() {
        return EventType.PROFILE_ALLOW_SEND_READ;
    }
}
