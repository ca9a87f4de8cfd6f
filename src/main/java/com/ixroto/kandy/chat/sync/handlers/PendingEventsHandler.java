/*
 * Parses a pending-events response into sorted messages and the end-of-events flag, then forwards
 * both to the listener cast to EventsResponseHandler. The constructor chosen sets fetchAll, which
 * is passed to parseMessages. On a null result or failed message parsing, the error goes through
 * handleEvent and the listener is not called.
 */
package com.ixroto.kandy.chat.sync.handlers;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.core.modules.errors.codes.ErrorCode;

import java.util.ArrayList;

import org.json.JSONObject;

public class PendingEventsHandler extends BaseEventsHandler{
	protected boolean fetchAll;
	/**
	 * Used by AllConversationsWithMessagesHandler, which overrides onSuccess to call
	 * handleMessages instead.
	 */
	public PendingEventsHandler(MessagesResponseHandler messageResponseHandler) {
		super(messageResponseHandler);
		fetchAll = true;

	}

	public PendingEventsHandler(EventsResponseHandler eventResponseHandler) {
		super(eventResponseHandler);
		fetchAll = false;

	}

	/**
	 * The key argument is never read; this constructor differs from the previous one only by
	 * setting fetchAll to true.
	 */
	public PendingEventsHandler(EventsResponseHandler eventResponseHandler, byte key) {
		super(eventResponseHandler);
		fetchAll = true;
	}

	@Override
	public void onSuccess(JSONObject result) {
		if (result == null) {
			KandyLog.logDebug("KandyPendingEventsHandler",
					"parseResponse result is null");
			handleEvent(
					ErrorCode.EMPTY_RESPONSE.getId(),
					"KandyChatPendingMsgHandler empty response");
			return;
		}
		ArrayList<OutgoingMessage> outgoingMessageArrayList = parseMessages(fetchAll,result);
		boolean isEndOfEvents = parseEndOfEvents(result);
		// parseMessages has already reported its own error, so a failure here reaches handleEvent
		// twice.
		if(outgoingMessageArrayList == null){
			KandyLog.logDebug("KandyPendingEventsHandler",
					"parseResponse failed to get messages array");
			handleEvent(
                    ErrorCode.NO_ARRAY_IN_RESPONSE_RESPONSE
                            .getId(),
                    "KandyPendingEventsHandler failed to get messages array");
			return;
		}
		((EventsResponseHandler)listener).handleEvents(isEndOfEvents,outgoingMessageArrayList);
		
	}

}
