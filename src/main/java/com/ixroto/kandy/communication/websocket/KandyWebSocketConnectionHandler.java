/*
 * Turns one text frame from the web socket into events: the text is parsed as JSON, its
 * message_type selects either the web-socket management path or the notification path, and the
 * factory result is wrapped in a one-element list. Every rejected or unparseable input yields null
 * instead of an empty list, so callers must check for null.
 */
package com.ixroto.kandy.communication.websocket;

import android.text.TextUtils;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.events.model.PushProvider;
import com.ixroto.kandy.events.model.PushType;
import com.ixroto.kandy.base.push.PushMessageFactory;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses the messages received over the web socket
 */
public final class KandyWebSocketConnectionHandler {
    /**
     * Constructor for WebSocket handler
     **/
    public KandyWebSocketConnectionHandler() {
    }

    /**
     * Handles message incoming from web socket
     * @param message the JSONString received over the network
     * @return a list holding the created event, or null if no event could be created
     */
    public static ArrayList<OutgoingMessage> parseMessage(String message) {
        KandyLog.logDebug("KandyWebSocketConnectionHandler", "handleMessage: message: " + message);
        if (message == null) {
            KandyLog.logError("KandyWebSocketConnectionHandler", "handleMessage: message: " + message);
            return null;
        }

        OutgoingMessage event = null;
        JSONObject jsonObject;

        try {
            // Text that is not a JSON object ends here with null rather than an exception.
            jsonObject = new JSONObject(message);
        } catch (JSONException e) {
            KandyLog.logError("KandyWebSocketConnectionHandler", "handleMessage:  this notification isn't from Web Scocket Notification service, ignore it. " + e.getLocalizedMessage(), e);
            return null;
        }

        if (jsonObject.has("message_type")) {

            String messageType = null;
            try {
                messageType = jsonObject.getString("message_type");
            } catch (JSONException e) {
                KandyLog.logError("KandyWebSocketConnectionHandler", "handleMessage:  " + e.getLocalizedMessage(), e);
            }
            // Covers both a failed getString, which leaves messageType null, and an empty string
            // value.
            if (TextUtils.isEmpty(messageType)) {
                KandyLog.logError("KandyWebSocketConnectionHandler", "handleMessage:  message_type not found. this notification isn't from Web Scocket Notification service, ignore it");
                return null;
            }

            // Any type other than notification, compared ignoring case, is built by the web-socket
            // event factory from the whole object.
            if (!messageType.equalsIgnoreCase("notification")) {
                  KandyLog.logDebug("KandyWebSocketConnectionHandler", "handleMessage:  websocket management message received");
                event = PushMessageFactory.createWebSocketEvent(jsonObject);

            } else if (messageType.equalsIgnoreCase("notification")) {
                KandyLog.logDebug("KandyWebSocketConnectionHandler", "handleMessage:  notification message received");
                JSONObject messageObject;
                PushType pushType;
                // A notification needs a nested message object and a pushType string holding an
                // integer; for example pushType "3" gives PushType.fromInt(3), while a missing
                // field or "abc" returns null.
                try {
                    messageObject = jsonObject.getJSONObject("message");
                    pushType = PushType.fromInt(Integer.parseInt(jsonObject.getString("pushType")));
                } catch (JSONException | NumberFormatException e) {
                    KandyLog.logError("KandyWebSocketConnectionHandler", "handleMessage:  message_type not found. this notification isn't from Web Scocket Notification service, ignore it");
                    return null;
                }
                // The push provider is fixed to KANDY_WS because these events arrived over the web
                // socket.
                event = PushMessageFactory.createEventWithHandlers(messageObject, pushType, PushProvider.KANDY_WS);

            }
        } else {
            KandyLog.logError("KandyWebSocketConnectionHandler", "handleMessage:  message_type not found. this notification isn't from Web Scocket Notification service, ignore it");
            return null;
        }

        ArrayList<OutgoingMessage> result;
        // A null factory result is logged and turned into a null list, matching the other failure
        // paths.
        if (event != null) {
            result = new ArrayList<>(1);
            result.add(event);
        } else {
            KandyLog.logWarn("KandyWebSocketConnectionHandler", "handleMessage: failed to create event from " + jsonObject);
            result = null;
        }
        return result;
    }

}
