/*
 * Receives batches of server events, routes each one by content type to the chat, group, call,
 * profile, events or conference service, and gathers side results along the way. While looping it
 * collects the UUIDs of events not yet marked delivered, plus delivery and read receipts. After
 * the loop it forwards the receipt lists to the chat service, asks the events service to
 * acknowledge the UUIDs, and then fires the caller's callback. Services are looked up from
 * KandyCore on each call, and the handler itself is a lazily created process-wide singleton.
 */
package com.ixroto.kandy.events.model;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.conference.ConferenceInviteEvent;
import com.ixroto.kandy.api.services.conference.ConferenceRoomRemovedEvent;
import com.ixroto.kandy.api.services.conference.ParticipantHoldEvent;
import com.ixroto.kandy.api.services.conference.ParticipantJoinedEvent;
import com.ixroto.kandy.api.services.conference.ParticipantLeftEvent;
import com.ixroto.kandy.api.services.conference.ParticipantMuteEvent;
import com.ixroto.kandy.api.services.conference.ParticipantNameChangedEvent;
import com.ixroto.kandy.api.services.conference.ParticipantRemovedEvent;
import com.ixroto.kandy.api.services.conference.ParticipantUnholdEvent;
import com.ixroto.kandy.api.services.conference.ParticipantUnmuteEvent;
import com.ixroto.kandy.api.services.conference.ParticipantVideoDisabledEvent;
import com.ixroto.kandy.api.services.conference.ParticipantVideoEnabledEvent;
import com.ixroto.kandy.api.services.events.CallAnsweredOnOtherDevice;
import com.ixroto.kandy.api.services.events.IncomingCallMessage;
import com.ixroto.kandy.api.services.events.MissedCall;
import com.ixroto.kandy.api.services.events.VoiceMailStatus;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.group.GroupChatEvent;
import com.ixroto.kandy.api.services.group.GroupParticipantKicked;
import com.ixroto.kandy.api.services.group.GroupParticipantLeft;
import com.ixroto.kandy.api.services.group.GroupParticipantsJoined;
import com.ixroto.kandy.api.services.group.GroupUpdatedEvent;
import com.ixroto.kandy.api.services.events2.ConversationsDeletedEvent;
import com.ixroto.kandy.api.services.events2.HistoryEventsDeletedEvent;
import com.ixroto.kandy.api.services.events2.OutgoingMessageHistoryEvent;
import com.ixroto.kandy.api.services.chats.ChatDeliveredReceipt;
import com.ixroto.kandy.api.services.chats.ChatReadReceipt;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.api.services.profile.AllowSendReadProfileParams;
import com.ixroto.kandy.communication.websocket.WebSocketConnectionManager;
import com.ixroto.kandy.registration.RouteCallCoreService;
import com.ixroto.kandy.chat.service.ChatCoreService;
import com.ixroto.kandy.chat.service.EventsCoreService;
import com.ixroto.kandy.chat.service.GroupCoreService;
import com.ixroto.kandy.chat.service.MultiPartyConferenceService;
import com.ixroto.kandy.chat.service.ProfileService;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.chat.message.content.ChatMessage;
import com.ixroto.kandy.event.privateevent.PrivateEvent;
import com.ixroto.kandy.settings.KandyGlobalSettings;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public final class EventsHandler implements EventCallback {
	/**
	 * Created on the first getInstance call; the handler holds no other state, so each onEvents
	 * call works only on its own locals.
	 */
	private static EventsHandler instance;

	private EventsHandler() {

		KandyLog.logDebug("KandyEventsHandler", "initialize KandyEventsHandler");
	}

	/**
	 * Synchronized so that two threads calling at once cannot each build an instance.
	 */
	public static synchronized EventsHandler getInstance() {
		if (instance == null) {
			instance = new EventsHandler();
		}
		return instance;
	}

	/**
	 * Dispatch each incoming event to the service that handles it
	 * 
	 * @param events
	 *            the incoming events
	 * @param callback
	 *            notified when the events were handled, may be null
	 */
	@Override
	public final void onEvents(ArrayList<OutgoingMessage> events,
			VoidCallback callback) {
		KandyLog.logDebug("KandyEventsHandler", "handleEvent: events: "
				+ events);
		// Services are fetched once per batch and cast to their core types; a registered component
		// of another type would throw ClassCastException here, before any event is handled.
		final ChatCoreService chatService = (ChatCoreService) KandyCore
				.getInstance().getComponents().getChatService();
		final GroupCoreService groupService = (GroupCoreService) KandyCore
				.getInstance().getComponents().getGroupService();
		final EventsCoreService eventsService = (EventsCoreService) KandyCore
				.getInstance().getComponents().getEventsService();
		final RouteCallCoreService callService = (RouteCallCoreService) KandyCore
				.getInstance().getComponents().getCallService();

		final ProfileService profileService = (ProfileService) KandyCore
				.getInstance().getComponents().getProfileService();

		// Receipts are batched, so the chat service gets at most one onMessagesSent and one
		// onMessagesRead call per batch rather than one per event.
		List<ChatDeliveredReceipt> deliverReceipts = new LinkedList<ChatDeliveredReceipt>();
		ArrayList<UUID> ackUuids = new ArrayList<UUID>();
		List<ChatReadReceipt> readReceipts = new LinkedList<ChatReadReceipt>();
		ChatMessage chatMessage;
		for (OutgoingMessage event : events) {
			// The UUID is queued before the switch, so an undelivered event is acknowledged
			// whatever its type, including UNKNOWN and default-branch events, as long as the
			// method does not return early below.
			if (!event.isDelivered()) {
				ackUuids.add(event.getUuid());
			}

			switch (event.getContentType()) {
			case UNKNOWN:
				// Unknown events are not dispatched; clearing the status is their only handling,
				// although their UUID was already queued above.
				event.setStatus(null);
				break;
			// Plain chat, group chat and outgoing SMS events all reach the chat service unchanged,
			// because the event object itself is the ChatMessage.
			case CHAT_MESSAGE:
			case GROUP_CHAT_MESSAGE:
			case SMS_OUT:
				// dispatch the new message
				chatMessage = (ChatMessage) event;
				chatService.dispatchMessage(chatMessage);
				break;
			case VOICEMAIL:
				// Voicemail takes the same path as a chat message, but the message is marked first
				// so the chat service receives it flagged.
				chatMessage = (ChatMessage) event;
				chatMessage.markVoiceMail();
				chatService.dispatchMessage(chatMessage);
				break;
			case CHAT_MESSAGE_DELIVERED:
				// Add to Delivered list
				deliverReceipts.add((ChatDeliveredReceipt) event);
				break;
			case CHAT_MESSAGE_READ:
				// Add to Read Receipts list
				readReceipts.add((ChatReadReceipt) event);
				break;
			case PROFILE_ALLOW_SEND_READ:
				// When Read Receipt Privacy changes
				profileService.onAllowSendReadReceived((AllowSendReadProfileParams) event);
				break;
			case FETCH_PENDING_MESSAGES:
				// When fetching pending messages
				eventsService.fetchConversations(null);
				break;
			case GROUP_CHAT_GROUP_BOOT_MESSAGE:
				groupService.onParticipantKicked((GroupParticipantKicked) event);
				break;
			case GROUP_CHAT_GROUP_DESTROYED_MESSAGE:
				groupService.onGroupDestroyed((GroupChatEvent) event);
				break;
			case GROUP_CHAT_GROUP_INVITE_MESSAGE:
				groupService
						.onParticipantJoined((GroupParticipantsJoined) event);
				break;
			case GROUP_CHAT_GROUP_LEAVE_MESSAGE:
				groupService.onParticipantLeft((GroupParticipantLeft) event);
				break;
			case GROUP_CHAT_GROUP_UPDATE_MESSAGE:
				groupService.onGroupUpdated((GroupUpdatedEvent) event);
				break;
			case INCOMING_CALL:
				// Returning here skips the events after this one in the batch, the batched
				// delivery and read receipts, the ack request, and the final callback.onResult;
				// only the call service decides when the callback fires.
				callService.updateCallState((IncomingCallMessage) event, callback);
				return; // the callback is handed over to the call service
			case MISSED_CALL:
				callService.onMissedCall((MissedCall) event);
				break;
			case CALL_ANSWERED_FROM_OTHER_DEVICE:
				// Handled through a static method rather than through the call service instance
				// fetched above.
				RouteCallCoreService.configure((CallAnsweredOnOtherDevice) event);
				break;
			case WAITING_VOICE_MAIL:
				callService.onWaitingVoiceMailCall((VoiceMailStatus) event);
				break;
			case PONG:
				// A pong tells the WebSocket keep-alive that its ping was answered.
				WebSocketConnectionManager.getInstance().getKeepAlive().onPingReply();
				break;
			// Each conference case looks the conference service up again from KandyCore, casts it,
			// and calls the handler that matches the event type.
			case CONFERENCE_INVITE:
				((MultiPartyConferenceService) KandyCore
						.getInstance()
						.getComponents()
						.getConferenceService())
						.onInviteRecieved(
								(ConferenceInviteEvent) event);
				break;
			case CONFERENCE_PARTICIPANT_MUTE:
				((MultiPartyConferenceService) KandyCore
				.getInstance()
				.getComponents()
				.getConferenceService())
				.onParticipantMute(
						(ParticipantMuteEvent) event);
				break;
			case CONFERENCE_PARTICIPANT_UNMUTE:
				((MultiPartyConferenceService) KandyCore
				.getInstance()
				.getComponents()
				.getConferenceService())
				.onParticipantUnMute(
						(ParticipantUnmuteEvent) event);
				break;
			case CONFERENCE_PARTICIPANT_JOINED_ROOM:
				((MultiPartyConferenceService) KandyCore
				.getInstance()
				.getComponents()
				.getConferenceService())
				.onParticipantJoinedRoom(
						(ParticipantJoinedEvent) event);
				break;
			case CONFERENCE_PARTICIPANT_LEFT_ROOM:
				((MultiPartyConferenceService) KandyCore
				.getInstance()
				.getComponents()
				.getConferenceService())
				.onParticipantLeftRoom(
						(ParticipantLeftEvent) event);
				break;
			case CONFERENCE_PARTICIPANT_NAME_CHANGE:
				((MultiPartyConferenceService) KandyCore
				.getInstance()
				.getComponents()
				.getConferenceService())
				.onParticipantNameChanged(
						(ParticipantNameChangedEvent) event);
				break;
			case CONFERENCE_PARTICIPANT_VIDEO_ENABLE:
				((MultiPartyConferenceService) KandyCore
				.getInstance()
				.getComponents()
				.getConferenceService())
				.onParticipantVideoEnabled(
						(ParticipantVideoEnabledEvent) event);
				break;
			case CONFERENCE_PARTICIPANT_VIDEO_DISABLED:
				((MultiPartyConferenceService) KandyCore
				.getInstance()
				.getComponents()
				.getConferenceService())
				.onParticipantVideoDisabled(
						(ParticipantVideoDisabledEvent) event);
				break;
			case CONFERENCE_PARTICIPANT_HOLD:
				((MultiPartyConferenceService) KandyCore
				.getInstance()
				.getComponents()
				.getConferenceService())
				.onParticipantHold(
						(ParticipantHoldEvent) event);
				break;
			case CONFERENCE_PARTICIPANT_UNHOLD:
				((MultiPartyConferenceService) KandyCore
				.getInstance()
				.getComponents()
				.getConferenceService())
				.onParticipantUnHold(
						(ParticipantUnholdEvent) event);
				break;
			case CONFERENCE_PARTICIPANT_REMOVED:
				((MultiPartyConferenceService) KandyCore
				.getInstance()
				.getComponents()
				.getConferenceService())
				.onParticipantRemoved(
						(ParticipantRemovedEvent) event);
				break;
			case CONFERENCE_ROOM_REMOVED:
				((MultiPartyConferenceService) KandyCore
				.getInstance()
				.getComponents()
				.getConferenceService())
				.onConferenceRoomRemoved(
						(ConferenceRoomRemovedEvent) event);
				break;
			case PRIVATE:
				// Like INCOMING_CALL, this hands the callback over and returns, so the rest of the
				// batch and the batched receipts and acks are skipped.
				eventsService.handlePrivateEvent((PrivateEvent) event,
						callback);
				return; // the callback is handed over to the events service
			case CONVERSATION_DELETED_EVENT:
				eventsService
						.onMessageEvent((ConversationsDeletedEvent) event);
				break;
			case HISTORY_EVENTS_DELETED:
				eventsService.onConnectionEvent((HistoryEventsDeletedEvent) event);
				break;
			case HISTORY_OUTGOING_MESSAGE:
				// A history event wraps an earlier message. The wrapper is unpacked into a
				// one-element list and fed back through onEvents, so the nested call dispatches,
				// acknowledges and receipts the original. The null callback keeps the nested call
				// from firing the caller's callback a second time.
				ArrayList<OutgoingMessage> historyEvents = new ArrayList<OutgoingMessage>(
						1);
				historyEvents
						.add(((OutgoingMessageHistoryEvent) event)
								.getOriginalMessage());
				onEvents(historyEvents, null);
				break;
			default:
				// A content type with no case is only logged; its UUID, queued above, is still
				// acknowledged.
				KandyLog.logError("KandyEventsHandler",
						"handleEvent: should be handled. somthing went wrong for event type: "
								+ event.getContentType());
				break;
			}

		}
		// Send ack for delivered message forward to chat service
		if (!deliverReceipts.isEmpty()) {
			KandyLog.logDebug("KandyEventsHandler",
					"handleEvent: ackEvents count = "
							+ deliverReceipts.size());
			// All delivery receipts of the batch reach the chat service in one call; a batch with
			// none makes no call.
			chatService.onMessagesSent(deliverReceipts);

		}

		// Send ack only when the SDK is enabled
		if (!ackUuids.isEmpty() && KandyGlobalSettings.getInstance().isSdkEnabled()) {
			// Acknowledgement needs both queued UUIDs and an enabled SDK; when the SDK is disabled
			// the UUIDs are dropped with this call's locals, not kept for a later batch.
			eventsService
					.fetchMessagesById(ackUuids, new VoidCallback() {

						// The ack callback only logs; neither success nor failure changes state or
						// reaches the caller's callback.
						@Override
						public void onResult() {
							KandyLog.logDebug("KandyEventsHandler",
									"handleEvent: ackEvents onRequestSucceded");
						}

						@Override
						public void handleEvent(int errorCode, String error) {
							KandyLog.logDebug("KandyEventsHandler",
									"handleEvent: ackEvents onRequestFailed error = "
											+ error);
						}

					});
		}

		// Read receipt
		if (!readReceipts.isEmpty()) {
			KandyLog.logDebug("KandyEventsHandler",
					"handleEvent: readEvents count = " + readReceipts.size());
			// Read receipts go to the chat service in one call after the ack request is issued; a
			// batch with none makes no call.
			chatService.onMessagesRead(readReceipts);
		}

		// The callback may be null, as in the nested history call; it reports that the batch was
		// dispatched, not whether the ack request succeeded.
		if (callback != null) {
			callback.onResult();
		}
	}
}
