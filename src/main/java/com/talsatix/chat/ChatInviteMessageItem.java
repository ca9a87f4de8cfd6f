/*
 * Chat item for an invite message: it reports the INVITE media type, serializes through a stored
 * invite JSON object when one is set, and shows a notification string naming the app instead of
 * the raw body.
 */
package com.talsatix.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.log.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatInviteMessageItem extends ChatMessageItem {

    private JSONObject inviteJson;


    @Override
    @NonNull
    public MediaType getMimeTypeGroup() {
        return MediaType.INVITE;
    }

    public ChatInviteMessageItem(String mimeType, String body) {
        super(mimeType, body);
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Nullable
    @SuppressWarnings("synthetic-access")
    @Override
    public JSONObject toJson() {
        // The mime type is written into the stored object itself, so the field keeps it after the
        // call; if writing fails, the superclass serialization is used instead.
        if (inviteJson != null) {
            try {
                inviteJson.put("mimeType", "application/invite");
                return inviteJson;
            }
            catch (JSONException e) {
            LogManager.logger.error("ChatInviteMessageItem:ChatInviteMessageItem:  " + e.getLocalizedMessage());
        }
        }
        return super.toJson();
    }

    @NonNull
    @Override
    public String getDisplayText() {
        String appName =KandyApplication.getInstance().getStringResource(R.string.app_name);
        return KandyApplication.getInstance().getAppContext().getString(R.string.mpv_invite_notification_message,  appName);
    }
}
