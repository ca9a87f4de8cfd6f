/*
 * Parses JSON fetch responses into timestamp-sorted messages, conversation entries, summary counts
 * and an end-of-events flag. Subclasses call these parsers from onSuccess and combine the results.
 * Fatal problems are logged and reported through handleEvent, with null or false returned. Missing
 * optional fields fall back to zero or false with only a warning. parseMessages also updates the
 * server time offset on the core state manager as a side effect.
 */
package com.ixroto.kandy.chat.sync.handlers;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.AddressType;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.EventHandler;
import com.ixroto.kandy.api.services.events2.ChatType;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.core.modules.errors.codes.ErrorCode;
import com.ixroto.kandy.base.push.PushMessageFactory;
import com.ixroto.kandy.response.ResponseHandler;
import com.ixroto.kandy.event.privateevent.PrivateEventBinder;
import com.ixroto.kandy.event.privateevent.PrivateEventKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared parsing for event fetch responses. Each parser reports errors through handleEvent itself,
 * in addition to returning null or a default value.
 */
public abstract class BaseEventsHandler extends ResponseHandler {
	public BaseEventsHandler(EventHandler callback) {
		super(callback);
	}

	/**
	 * Returns null when the messages key is absent, when any element lacks messageType, or when
	 * messages is not an array. Elements whose JSON fails to parse are skipped, and null results
	 * from the factory are dropped.
	 */
	public final ArrayList<OutgoingMessage> parseMessages(boolean fetchAll,
			JSONObject result) {
		KandyLog.logDebug("KandyBaseEventsHandler",
				"parseResponse:  result = " + result);
		if (result == null || !result.has("messages")) {
			KandyLog.logDebug("KandyBaseEventsHandler",
					"parseResponse result is null");
			handleEvent(
					ErrorCode.EMPTY_RESPONSE.getId(),
					"KandyChatPendingMsgHandler empty response");
			return null;
		}

		try {
			// The offset is local time minus server time. For example, local 1000500 and server
			// 1000000 give 500. A missing server_timestamp only logs a warning and leaves the
			// offset unchanged.
			long currentServerTimestamp = result.getLong("server_timestamp");
			long diff = System.currentTimeMillis() - currentServerTimestamp;
			KandyCore.getInstance().getStateManager()
					.setServerTimeOffset(diff);
		} catch (JSONException e) {
			KandyLog.logWarn("KandyBaseEventsHandler",
					"parseResponse:  " + e.getLocalizedMessage());
		}

		final ArrayList<OutgoingMessage> outgoingMessageArrayList = new ArrayList<OutgoingMessage>();
		OutgoingMessage outgoingMessage = null;
		try {
			final JSONArray messagesArray = result.getJSONArray("messages");
			for (int i = 0; i < messagesArray.length(); i++) {
				try {
					final JSONObject messageHolder = messagesArray
							.getJSONObject(i);
					// One element without messageType aborts the whole batch and discards any
					// messages already parsed.
					if (!messageHolder.has("messageType")) {
						KandyLog.logError(
								"KandyBaseEventsHandler",
								"parseResponse missing message type "
										+ messageHolder);
						handleEvent(
										ErrorCode.EMPTY_RESPONSE
												.getId(),
										"missing message type "
												+ messageHolder);
						return null;
					}
					
					outgoingMessage = PushMessageFactory
							.createEvent(
									fetchAll, messageHolder);
					if (outgoingMessage != null) {
						outgoingMessageArrayList.add(outgoingMessage);
					}

				} catch (JSONException e) {
					// Only this element is lost, and the loop continues with the next one.
					KandyLog.logError(
							"KandyBaseEventsHandler", "parseResponse failed to parse message",
							e);
				}
			}
		} catch (JSONException e) {
			KandyLog.logDebug("KandyBaseEventsHandler",
					"parseResponse failed to get message array e=" + e);
			handleEvent(ErrorCode.NO_ARRAY_IN_RESPONSE_RESPONSE
							.getId(),
							"KandyChatPendingMsgHandler failed to get message array");
			return null;
		}
		// Sorts ascending by timestamp. Collections.sort is stable, so messages with equal
		// timestamps keep their response order.
		Collections.sort(outgoingMessageArrayList, new EventTimeComparator());
		return outgoingMessageArrayList;
	}

	/**
	 * Returns null only for a null result or a missing conversations key. If conversations is not
	 * an array, or a later read fails, the error is reported but the entries built so far are
	 * still returned.
	 */
	public final ArrayList<Object> parseConversations(JSONObject result) {
		KandyLog.logDebug("KandyBaseEventsHandler",
				"parseResponse:  result = " + result);
		if (result == null) {
			KandyLog.logDebug("KandyBaseEventsHandler",
					"parseConversations result is null");
			handleEvent(
					ErrorCode.EMPTY_RESPONSE.getId(),
					"KandyBaseEventsHandler empty response");
			return null;
		}
		if (!result.has("conversations")) {
			KandyLog.logDebug("KandyBaseEventsHandler",
					"parseConversations result dosnt have conversations key");
			handleEvent(
					ErrorCode.EMPTY_RESPONSE.getId(),
					"KandyBaseEventsHandler result dosnt have conversations key");
			return null;
		}
		final ArrayList<Object> conversations = new ArrayList<Object>();

		try {

			JSONArray conversationsResponseArray = result
					.getJSONArray("conversations");

			for (int i = 0; i < conversationsResponseArray.length(); i++) {
				JSONObject conversationsHolder = conversationsResponseArray
						.getJSONObject(i);
				String conversationType = null;
				AddressType addressType = null;
				String userUri = null;
				try {

					conversationType = conversationsHolder
							.getString("conversation_type");
				} catch (JSONException e) {
					KandyLog.logWarn(
							"KandyBaseEventsHandler", "parseResponse:  "
									+ e.getLocalizedMessage());
					// An entry without conversation_type is skipped with a warning.
					continue;
				}
				if (conversationsHolder.has("group_id")) {
					// A JSONException from this read or the destination read is not caught inside
					// the loop, so it reaches the outer catch and stops the remaining entries.
					userUri = UserUri
							.normalizeUri(conversationsHolder
									.getString("group_id"));
					addressType = AddressType.GROUP;
				}
				// Checked after group_id, so when both keys are present destination overwrites the
				// group values and the entry becomes a CONTACT. When neither key is present,
				// userUri and addressType stay null.
				if (conversationsHolder.has("destination")) {
					userUri = conversationsHolder.getString("destination");
					addressType = AddressType.CONTACT;
				}

				try {
					UserUri sender = new UserUri(userUri, addressType);
					PrivateEventBinder privateEvBinder = new PrivateEventBinder();
					privateEvBinder.setSender(sender);
					privateEvBinder.setEventItem(ChatType.fromString(conversationType));
					conversations.add(privateEvBinder);
				} catch (KandyGeneralException e) {
					KandyLog.logWarn("KandyBaseEventsHandler",
							"parseResponse:  " + e.getLocalizedMessage());
				}
			}

		} catch (JSONException e) {
			KandyLog.logDebug("KandyBaseEventsHandler",
					"parseResponse failed to get converstion array e=" + e);
			handleEvent(
							ErrorCode.NO_ARRAY_IN_RESPONSE_RESPONSE
									.getId(),
							"KandyBaseEventsHandler failed to get message array");
		}
		return conversations;
	}

	/**
	 * Never returns null for a non-null result, and each missing or non-integer count becomes 0.
	 * For example, a response with only total_num_of_conversations 5 yields the counts 5, 0 and 0.
	 */
	protected final PrivateEventKey parseSummary(JSONObject result) {
		if (result == null) {
			KandyLog.logDebug("KandyBaseEventsHandler",
					"parseSumOfConversation result is null");
			handleEvent(
					ErrorCode.EMPTY_RESPONSE.getId(),
					"KandyBaseEventsHandler empty response");
			return null;
		}
		int totalNumberOfConversation = 0;
		try {
			totalNumberOfConversation = (result
					.getInt("total_num_of_conversations"));
		} catch (JSONException e) {
			KandyLog.logWarn("KandyBaseEventsHandler",
					"parseResponse:  " + e.getLocalizedMessage());
		}

		int totalNumberOfConversationGroups = 0;
		try {
			totalNumberOfConversationGroups = result
					.getInt("total_num_of_conversation_groups");
		} catch (JSONException e) {
			KandyLog.logWarn("KandyBaseEventsHandler",
					"parseResponse:  " + e.getLocalizedMessage());
		}
		int totalNumberOfConversationSingles = 0;
		try {
			totalNumberOfConversationSingles = result
					.getInt("total_num_of_conversation_singles");
		} catch (JSONException e) {
			KandyLog.logWarn("KandyBaseEventsHandler",
					"parseResponse:  " + e.getLocalizedMessage());
		}
		return new PrivateEventKey(totalNumberOfConversation, totalNumberOfConversationGroups,
				totalNumberOfConversationSingles);
	}

	/**
	 * A null result reports an error and returns false. A missing or unreadable end_of_events only
	 * warns and also returns false.
	 */
	public final boolean parseEndOfEvents(JSONObject result) {
		KandyLog.logDebug("KandyBaseEventsHandler",
				"parseResponse:  result = " + result);
		if (result == null) {
			KandyLog.logDebug("KandyBaseEventsHandler",
					"parseResponse result is null");
			handleEvent(
					ErrorCode.EMPTY_RESPONSE.getId(),
					"KandyChatPendingMsgHandler empty response");
			return false;
		}
		boolean isEndOfEvents = false;
		try {
			isEndOfEvents = result
					.getBoolean("end_of_events");
		} catch (JSONException e) {
			KandyLog.logWarn("KandyBaseEventsHandler",
					"parseResponse:  " + e.getLocalizedMessage());
		}
		return isEndOfEvents;
	}

	/**
	 * A raw Comparator that casts both arguments to OutgoingMessage, so the sorted list must hold
	 * only those. It uses explicit comparisons rather than subtraction, so long timestamps cannot
	 * overflow. For example, timestamps 10 and 20 give -1.
	 */
	public final class EventTimeComparator implements Comparator {

		@Override
		public final int compare(Object obj1, Object obj2) {
			OutgoingMessage msg1 = (OutgoingMessage) obj1;
			OutgoingMessage msg2 = (OutgoingMessage) obj2;
			long timestamp1 = msg1.getTimestamp();
			long timestamp2 = msg2.getTimestamp();
			if (timestamp1 < timestamp2)
				return -1;
			else if (timestamp1 == timestamp2)
				return 0;
			else
				return 1;
		}

	}

}
