/*
 * Handles a fetch response that carries messages, conversations and conversation totals. It passes
 * the end-of-events flag, the sorted messages and the summary to the MessagesResponseHandler given
 * at construction. A null result or a failed parser ends with an error through handleEvent and no
 * listener call. Parsed conversations are only checked for null and are not forwarded.
 */
package com.ixroto.kandy.chat.sync.handlers;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.core.modules.errors.codes.ErrorCode;
import com.ixroto.kandy.event.privateevent.PrivateEventKey;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Handler for event responses that contain conversations as well as
 * messages
 *
 */
public final class AllConversationsWithMessagesHandler extends PendingEventsHandler{

	public AllConversationsWithMessagesHandler(MessagesResponseHandler messageResponseHandler) {
		// This constructor of PendingEventsHandler sets fetchAll to true, and that value is passed
		// to parseMessages.
		super(messageResponseHandler);
	}

	@Override
	public final void onSuccess(JSONObject result) {
		if (result == null) {
			KandyLog.logDebug("KandyAllConverstionWithMessagesHandler",
					"parseResponse result is null");
			handleEvent(
					ErrorCode.EMPTY_RESPONSE.getId(),
					"KandyChatPendingMsgHandler empty response");
			return;
		}
		// The parse order matters only for logging. Each parser reports its own failure through
		// handleEvent before returning null.
		ArrayList<OutgoingMessage> outgoingMessageArrayList = parseMessages(fetchAll,result);
		boolean isEndOfEvents = parseEndOfEvents(result);
		ArrayList<Object> conversations = parseConversations(result);
		PrivateEventKey summarreyOfConversation = parseSummary(result);
		// For a non-null result, parseSummary never returns null, and parseConversations returns
		// null only when the conversations key is missing. A failed parser has already called
		// handleEvent, so the error is reported twice. The cast of listener below holds because
		// the only constructor takes a MessagesResponseHandler.
		if(outgoingMessageArrayList == null ||  conversations == null || summarreyOfConversation ==null){
			KandyLog.logDebug("KandyAllConverstionWithMessagesHandler",
					"parseResponse failed to get messages array or conversations array");
			handleEvent(
                    ErrorCode.NO_ARRAY_IN_RESPONSE_RESPONSE
                            .getId(),
                    "KandyAllConverstionWithMessagesHandler failed to get messages array or conversations array");
			
			return;
		}

		((MessagesResponseHandler)listener).handleMessages(isEndOfEvents,outgoingMessageArrayList,summarreyOfConversation);
	}

}
