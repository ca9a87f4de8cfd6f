/*
 * Names the client-side events an analytics report can carry: push, registration, connection and
 * call-control steps. It also maps push events to the matching push action. The constant names
 * reach reports as text once the report JSON is rendered, so renaming one changes what is
 * reported.
 */
package com.ixroto.kandy.analytics;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.events.model.EventType;
import com.ixroto.kandy.chat.sync.callbacks.ItemType;
import com.ixroto.kandy.event.privateevent.PrivateEvent;

public enum ClientAction {
	UNKNOWN,
	INCOMING_CALL_PUSH,
	ANSWERED_CALL_PUSH,
	MISSED_CALL_PUSH,
	
	INJECT_INCOMING_CALL,
	
	SPIDR_REGISTER_REQUEST,
	
	SPIDR_REGISTER_SUCCESS,
	SPIDR_REGISTER_FAIL,
	
	SPIDR_REGISTERED,
	SPIDR_DEREGISTERED,
	SPIDR_CONNECTED,
	SPIDR_DISCONNECTED,
	INCOMING_CALL,
	OUTGOING_CALL_CREATE,
	OUTGOING_CALL_CREATED,
	OUTGOING_CALL_FAIL,
	ESTABLISH_AUDIO_CALL,
	ESTABLISH_AUDIO_ONLY_CALL,
	ESTABLISH_VIDEO_CALL,
	ESTABLISH_CALL_SUCCESS,
	ESTABLISH_CALL_FAIL,
	ACCEPT_CALL,
	ACCEPT_CALL_SUCCESS,
	ACCEPT_CALL_FAIL,
	IGNORE_CALL,
	IGNORE_CALL_SUCCESS,
	IGNORE_CALL_FAIL,
	CALL_STATE_CHANGED,
	CALL_SEND_WAKEUP_MESSAGE,
	CALL_RECEIVE_WAKEUP_MESSAGE,
	
	
	KANDY_CONNECT_REQUEST,
	
	KANDY_DISCONNECT_REQUEST,
	KANDY_CONNECTED,
	KANDY_DISCONNECTED,
	KANDY_CONNECTION_FAIL,
	KANDY_INITIALIZE,
	
	REJECT_CALL,
	REJECT_CALL_SUCCESS,
	REJECT_CALL_FAIL,
	
	HANGUP_CALL,
	HOLD_CALL,
	HOLD_CALL_FAIL,
	HOLD_CALL_SUCCESS,
	UNHOLD_CALL,
	UNHOLD_CALL_FAIL,
	UNHOLD_CALL_SUCCESS,
	SEND_DTMF,
	START_VIDEO,
	START_VIDEO_SUCCESS,
	START_VIDEO_FAIL,
	STOP_VIDEO,
	STOP_VIDEO_SUCCESS,
	STOP_VIDEO_FAIL,
	TRANSFER_CALL,
	TRANSFER_CALL_SUCCESS,
	TRANSFER_CALL_FAIL,
	
	MEDIA_ATTRIBUTES_CHANGED,
	
	MUTE,
	MUTE_FAIL,
	MUTE_SUCCESS,
	UNMUTE,
	UNMUTE_FAIL,
	UNMUTE_SUCCESS,
	SDK_DETAILED_INFO,
	CALL_STATISTICS,
	;
	
	private static final String TAG = "KandyAnalyticsClientAction";
	
	/***
	 * For given incoming push event returns ClientAction, example
	 * for a received wakeup private event push will return {@code CALL_RECEIVE_WAKEUP_MESSAGE}, and
	 * for call event it will return {@code INCOMING_CALL_PUSH}
	 *
	 * @param pushEvent push event that contains action/message
	 * @return {@code UNKNOWN} or one of {@code INCOMING_CALL_PUSH, ANSWERED_CALL_PUSH, MISSED_CALL_PUSH, CALL_SEND_WAKEUP_MESSAGE, CALL_RECEIVE_WAKEUP_MESSAGE}
	 */
	public static ClientAction fromPushEvent(final OutgoingMessage pushEvent) {
		// Every branch below assigns a value, so the null start never escapes.
		ClientAction clientAction = null;
		EventType type = pushEvent.getContentType();
		// Content types other than the three call pushes and PRIVATE fall to default, which logs a
		// warning and maps to UNKNOWN.
		switch (type) {
			case INCOMING_CALL:
				clientAction = ClientAction.INCOMING_CALL_PUSH;
				break;
			case MISSED_CALL:
				clientAction = ClientAction.MISSED_CALL_PUSH;
				break;
			case CALL_ANSWERED_FROM_OTHER_DEVICE:
				clientAction = ClientAction.ANSWERED_CALL_PUSH;
				break;
			case PRIVATE:
				// The PRIVATE case relies on the event object being a PrivateEvent, whose private
				// item and received flag pick the action.
				PrivateEvent event = (PrivateEvent)pushEvent;
				if(event.getPrivateItem().getItemType() == ItemType.WAKEUP) {
					// Direction decides the action: a received wakeup gives
					// CALL_RECEIVE_WAKEUP_MESSAGE, and an outgoing one gives
					// CALL_SEND_WAKEUP_MESSAGE.
					if(event.isReceived()) {
						clientAction = ClientAction.CALL_RECEIVE_WAKEUP_MESSAGE;
					} else {
						clientAction = ClientAction.CALL_SEND_WAKEUP_MESSAGE;
					}
				} else {
					KandyLog.logDebug(TAG, "received UNKNOWN private event, won't report it");
					// Non-wakeup private items are logged at debug level rather than warn, and
					// yield UNKNOWN.
					clientAction = ClientAction.UNKNOWN;
				}
				break;
			default:
				KandyLog.logWarn(TAG, "report: pushEvent: " + pushEvent + " won't report this push");
				clientAction = ClientAction.UNKNOWN;
				break;
		}
		
		return clientAction;
	}
}
