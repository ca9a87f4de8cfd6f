/*
 * Turns incoming JSON notifications into OutgoingMessage events. createEvent accepts only objects
 * that carry a UUID key. It maps messageType through EventType.byType to a concrete event class,
 * sets the history flag and then fills the event with fromJson. createEventWithHandlers wraps it
 * for live pushes, always passing false for history and then tagging the push type and the
 * provider that delivered it. createWebSocketEvent is a separate path for socket management
 * messages that reads message_type and builds only ping or pong events.
 */
package com.ixroto.kandy.base.push;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.ChatDeliveredReceipt;
import com.ixroto.kandy.api.services.chats.ChatMessage;
import com.ixroto.kandy.api.services.chats.ChatReadReceipt;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.api.services.chats.SmsMessage;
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
import com.ixroto.kandy.api.services.events.FetchPendingMessages;
import com.ixroto.kandy.api.services.events.IncomingCallMessage;
import com.ixroto.kandy.api.services.events.MissedCall;
import com.ixroto.kandy.api.services.events.VoiceMailStatus;
import com.ixroto.kandy.api.services.events2.ConversationsDeletedEvent;
import com.ixroto.kandy.api.services.events2.HistoryEventsDeletedEvent;
import com.ixroto.kandy.api.services.events2.OutgoingMessageHistoryEvent;
import com.ixroto.kandy.api.services.profile.AllowSendReadProfileParams;
import com.ixroto.kandy.events.model.EventType;
import com.ixroto.kandy.events.model.KandyEvent;
import com.ixroto.kandy.events.model.PushProvider;
import com.ixroto.kandy.events.model.PushType;
import com.ixroto.kandy.event.privateevent.PrivateEvent;
import com.ixroto.kandy.group.event.GroupDestroyedMessage;
import com.ixroto.kandy.group.event.GroupParticipantJoinedMessage;
import com.ixroto.kandy.group.event.GroupParticipantKickedMessage;
import com.ixroto.kandy.group.event.GroupParticipantLeftMessage;
import com.ixroto.kandy.group.event.GroupUpdatedMessage;
import com.ixroto.kandy.communication.websocket.KandyPingMessage;
import com.ixroto.kandy.communication.websocket.KandyPongMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushMessageFactory {

    /**
     * Parse the push notification.
     *
     * @param historyEvent Flag for history events.
     * @param dataJsonObj  Notification JSON
     * @return {@link OutgoingMessage}
     */
    public static final OutgoingMessage createEvent(final boolean historyEvent, final JSONObject dataJsonObj) {
        KandyLog.d("KandyPushMessageFactory", "createEvent: Push message content: " + dataJsonObj);
        OutgoingMessage event = null;
        EventType type;
        String eventType = null;
        final boolean isUUDIDFound;

        // A null notification returns null here, before the UUID check.
        if (dataJsonObj == null) {
            KandyLog.d("KandyPushMessageFactory", "createEvent:  invalid data: " + dataJsonObj);
            return null;
        }

        // Notifications without a UUID key are rejected before any type lookup, so they never
        // reach a constructor or fromJson.
        isUUDIDFound = dataJsonObj.has("UUID");
        if (!isUUDIDFound) {
            KandyLog.w("KandyPushMessageFactory", "createEvent:  UUID not found. this notification isn't from Kandy servers ");
            return null;
        }

        // A missing messageType does not abort; eventType stays null and is still passed to
        // EventType.byType.
        try {
            eventType = dataJsonObj.getString("messageType");
        } catch (final JSONException e) {
            KandyLog.w("KandyPushMessageFactory", "createEvent:  message type not found, we just try to ack it " + e.getLocalizedMessage());
        }

        type = EventType.byType(eventType);

        switch (type) {
            case CHAT_MESSAGE_DELIVERED:
                event = new ChatDeliveredReceipt();
                break;
            // Group and one-to-one chat messages share the same class; the placeholder constructor
            // arguments are overwritten when fromJson runs below.
            case GROUP_CHAT_MESSAGE:
            case CHAT_MESSAGE:
            {
                event = new ChatMessage(null, "");
            }
            break;

            // Voicemail notifications reuse ChatMessage and are told apart only by markVoiceMail.
            case VOICEMAIL:
            {
                event = new ChatMessage(null, "");
                ((ChatMessage) event).markVoiceMail();
            }
            break;
            case CHAT_MESSAGE_READ:
                event = new ChatReadReceipt();
                break;
            // The SmsMessage constructor declares KandyGeneralException, which is caught here and
            // logged at error level.
            case SMS_OUT:
                try {
                    event = new SmsMessage("", "", "");
                } catch (final KandyGeneralException e) {
                    KandyLog.e("KandyPushMessageFactory", "createEvent:  Error " + e.getLocalizedMessage(), e);
                }
                break;
            case PROFILE_ALLOW_SEND_READ:
                event = new AllowSendReadProfileParams();
                break;
            case FETCH_PENDING_MESSAGES:
                event = new FetchPendingMessages();
                break;
            case GROUP_CHAT_GROUP_LEAVE_MESSAGE:
                event = new GroupParticipantLeftMessage();
                break;
            case GROUP_CHAT_GROUP_INVITE_MESSAGE:
                event = new GroupParticipantJoinedMessage();
                break;
            case GROUP_CHAT_GROUP_BOOT_MESSAGE:
                event = new GroupParticipantKickedMessage();
                break;
            case GROUP_CHAT_GROUP_UPDATE_MESSAGE:
                event = new GroupUpdatedMessage();
                break;
            case GROUP_CHAT_GROUP_DESTROYED_MESSAGE:
                event = new GroupDestroyedMessage();
                break;
            case INCOMING_CALL:
                event = new IncomingCallMessage();
                break;
            case MISSED_CALL:
                event = new MissedCall();
                break;
            case CALL_ANSWERED_FROM_OTHER_DEVICE:
                event = new CallAnsweredOnOtherDevice();
                break;
            case WAITING_VOICE_MAIL:
                event = new VoiceMailStatus();
                break;
            // An UNKNOWN type is built as a delivered receipt, the same class used for
            // CHAT_MESSAGE_DELIVERED.
            case UNKNOWN:
                event = new ChatDeliveredReceipt();
                break;

            /*==================== Conference Events ===================*/
            case CONFERENCE_INVITE:
                event = new ConferenceInviteEvent();
                break;
            case CONFERENCE_PARTICIPANT_MUTE:
                event = new ParticipantMuteEvent();
                break;
            case CONFERENCE_PARTICIPANT_UNMUTE:
                event = new ParticipantUnmuteEvent();
                break;
            case CONFERENCE_PARTICIPANT_JOINED_ROOM:
                event = new ParticipantJoinedEvent();
                break;
            case CONFERENCE_PARTICIPANT_HOLD:
                event = new ParticipantHoldEvent();
                break;
            case CONFERENCE_PARTICIPANT_UNHOLD:
                event = new ParticipantUnholdEvent();
                break;
            case CONFERENCE_PARTICIPANT_NAME_CHANGE:
                event = new ParticipantNameChangedEvent();
                break;
            case CONFERENCE_PARTICIPANT_VIDEO_ENABLE:
                event = new ParticipantVideoEnabledEvent();
                break;
            case CONFERENCE_PARTICIPANT_VIDEO_DISABLED:
                event = new ParticipantVideoDisabledEvent();
                break;
            case CONFERENCE_PARTICIPANT_LEFT_ROOM:
                event = new ParticipantLeftEvent();
                break;
            case CONFERENCE_PARTICIPANT_REMOVED:
                event = new ParticipantRemovedEvent();
                break;
            case CONFERENCE_ROOM_REMOVED:
                event = new ConferenceRoomRemovedEvent();
                break;

            case PRIVATE:
                event = new PrivateEvent();
                break;

            case HISTORY_EVENTS_DELETED:
                event = new HistoryEventsDeletedEvent();
                break;
            case CONVERSATION_DELETED_EVENT:
                event = new ConversationsDeletedEvent();
                break;

            case HISTORY_OUTGOING_MESSAGE:
                event = new OutgoingMessageHistoryEvent();
                break;

            // Any type not listed, including PING and PONG, which only createWebSocketEvent
            // handles, is logged and yields null.
            default:
                KandyLog.e("KandyPushMessageFactory", "createEvent:  default for event type error " + dataJsonObj);
                return null;
        }

        ((KandyEvent) event).setHistoryEvent(historyEvent);
        // The history flag is set before fromJson runs. Every class built in the switch must also
        // be a KandyEvent, or the cast on the line above throws ClassCastException.
        event.fromJson(dataJsonObj);
        return event;
    }

    /**
     * Live-push entry point: history is always false, a null from createEvent is returned
     * unchanged, and the push type and receive method are set only on a successfully parsed event.
     */
    public static final OutgoingMessage createEventWithHandlers(final JSONObject jsonData, PushType pushType, PushProvider receivedMethod) {
        OutgoingMessage event;
        event = createEvent(false, jsonData);
        if (event == null) {
            return null;
        }
        ((KandyEvent) event).setPushType(pushType);
        ((KandyEvent) event).setReceiveMethod(receivedMethod);
        return event;
    }

    /**
     * Unlike createEvent, this path does not check for a UUID. It reads the key message_type
     * rather than messageType, and a missing key returns null at once.
     */
    public static OutgoingMessage createWebSocketEvent(final JSONObject dataJsonObject) {
        KandyLog.d("KandyPushMessageFactory", "createWebSocketManagementEvent: dataJsonObject: " + dataJsonObject);
        String eventType = null;
        OutgoingMessage event;
        try {
            eventType = dataJsonObject.getString("message_type");
        } catch (final  JSONException e) {
            KandyLog.e("KandyPushMessageFactory", "createWebSocketManagementEvent:  " + e.getLocalizedMessage(), e);
            return null;
        }

        EventType type = EventType.byType(eventType);
        // Only PING and PONG are accepted; every other type is logged and returns null.
        switch (type) {
            case PING:
                event = new KandyPingMessage();
                break;
            case PONG:
                event = new KandyPongMessage();
                break;
            default:
                KandyLog.e("KandyPushMessageFactory", "createWebSocketManagementEvent:  unsupported event type " + dataJsonObject);
                return null;
        }

        // Socket events are filled from JSON without a history flag, push type or receive method.
        event.fromJson(dataJsonObject);
        return event;
    }
}
