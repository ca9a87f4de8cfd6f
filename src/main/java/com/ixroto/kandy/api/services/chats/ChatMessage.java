/*
 * Chat message built from a recipient and either content or plain text. After the base class
 * parses JSON, it recomputes the incoming flag for history events by comparing the sender with the
 * active session user.
 */
package com.ixroto.kandy.api.services.chats;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.error.KandyLog;

import org.json.JSONObject;

public class ChatMessage extends com.ixroto.kandy.chat.message.content.ChatMessage {

    public ChatMessage(UserUri user, MessageBase content) {
        super(user, content);
    }

    public ChatMessage(UserUri user, String text) {
        super(user, text);
    }

    @Override
    public final void fromJson(JSONObject json) {
        super.fromJson(json);
        // Only history events are recomputed; for other events incoming is left as it was.
        if (historyEvent) {
            String me = Kandy.getSessionService().getActiveUser().getUserId();
            if ((me != null) && (sender != null)) {
                // Incoming means the sender is not the active user. For example, active user "u2"
                // and sender URI "u1" give true, and "u2" gives false.
                incoming = !me.equals(sender.getUri());
                KandyLog.logDebug("KandyChatMessage", "initFromJson:  isIncoming = " + incoming);
            } else
                KandyLog.logError("KandyChatMessage", "initFromJson:  me == null");
        }
    }

    @Override
    public final KandyMessageType getMessageType() {
        return KandyMessageType.CHAT;
    }
}
