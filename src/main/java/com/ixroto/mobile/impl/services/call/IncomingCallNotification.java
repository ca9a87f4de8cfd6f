/*
 * Turns an incoming-call push payload into typed fields that IncomingCall reads when it is
 * constructed. The constructor reads the status code, event type, event id and notification
 * channel id as top-level values. It builds CallNotificationParams from three keys nested under
 * callNotificationParams and CallDispositionParams from two keys nested under
 * callDispositionParams. The whole sessionParams map goes to SessionParams, which IncomingCall
 * later reads for the SDP, session data and custom SIP headers. Every field also has a public
 * setter, so values can be replaced after parsing.
 */
package com.ixroto.mobile.impl.services.call;

import com.ixroto.mobile.NotificationData;
import com.ixroto.mobile.impl.services.call.models.CallDispositionParams;
import com.ixroto.mobile.impl.services.call.models.CallNotificationParams;
import com.ixroto.mobile.impl.services.call.models.SessionParams;

import java.util.HashMap;

public class IncomingCallNotification {

	/**
	 * Keys into the payload. Those listed after CALL_NOTIFICATIONS_PARAM_KEY and
	 * CALL_DISPOSITION_PARAM_KEY in the constructor are looked up one level down through
	 * getSubDataString.
	 */
	private static final String ACTIONS_KEY = "actions";
	private static final String ACTIVE_KEY = "active";
	private static final String CALLEE_DISPLAY_NUMBER_KEY = "calleeDisplayNumber";
	private static final String CALLER_DISPLAY_NUMBER_KEY = "callerDisplayNumber";
	private static final String CALLER_NAME_KEY = "callerName";
	private static final String CALL_DISPOSITION_PARAM_KEY = "callDispositionParams";
	private static final String CALL_NOTIFICATIONS_PARAM_KEY = "callNotificationParams";
	private static final String EVENT_ID_KEY = "eventId";
	private static final String EVENT_TYPE_KEY = "eventType";
	private static final String NOTIFICATION_CHANNEL_ID_KEY = "notificationChannelId";
	private static final String SESSION_DATA_KEY = "sessionData";
	private static final String SESSION_PARAM_KEY = "sessionParams";
	private static final String STATUS_CODE_KEY = "statusCode";
	private static final String TIME_KEY = "time";

	private String active;

	private CallDispositionParams callDispositionParams;

	private CallNotificationParams callNotificationParams;

	private String eventId;

	private String eventType;

	private String notificationChannelId;

	private SessionParams sessionParams;

	private int statusCode;

	private String time;

	public IncomingCallNotification(NotificationData notificationData) {
		// The status code is read as an int, while the other top-level values are read as strings.
		setStatusCode(notificationData.getDataInt(STATUS_CODE_KEY));
		setEventType(notificationData.getDataString(EVENT_TYPE_KEY));
		setEventId(notificationData.getDataString(EVENT_ID_KEY));
		setNotificationChannelId(notificationData
				.getDataString(NOTIFICATION_CHANNEL_ID_KEY));
		// The arguments are positional: caller display number, caller name, then callee display
		// number. Reordering them would swap the caller and callee fields that IncomingCall reads.
		setCallNotificationParams(new CallNotificationParams(notificationData
				.getSubDataString(CALL_NOTIFICATIONS_PARAM_KEY,
						CALLER_DISPLAY_NUMBER_KEY), notificationData
				.getSubDataString(CALL_NOTIFICATIONS_PARAM_KEY,
						CALLER_NAME_KEY), notificationData.getSubDataString(
				CALL_NOTIFICATIONS_PARAM_KEY, CALLEE_DISPLAY_NUMBER_KEY)));
		// Session data comes first and actions second, both read from inside the
		// callDispositionParams entry.
		setCallDispositionParams(new CallDispositionParams(notificationData
				.getSubDataString(CALL_DISPOSITION_PARAM_KEY,
						SESSION_DATA_KEY), notificationData.getSubDataString(
				CALL_DISPOSITION_PARAM_KEY, ACTIONS_KEY)));
		// The raw cast requires the sessionParams value to be a HashMap. Any other type throws
		// ClassCastException here, while null passes the cast unchanged into SessionParams.
		setSessionParams(new SessionParams((HashMap) notificationData
				.getData(SESSION_PARAM_KEY)));
	}

	public String getActive() {
		return active;
	}

	public CallDispositionParams getCallDispositionParams() {
		return callDispositionParams;
	}

	public CallNotificationParams getCallNotificationParams() {
		return callNotificationParams;
	}

	public String getEventId() {
		return eventId;
	}

	public String getEventType() {
		return eventType;
	}

	public String getNotificationChannelId() {
		return notificationChannelId;
	}

	public SessionParams getSessionParams() {
		return sessionParams;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getTime() {
		return time;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public void setCallDispositionParams(
			CallDispositionParams callDispositionParams) {
		this.callDispositionParams = callDispositionParams;
	}

	public void setCallNotificationParams(
			CallNotificationParams callNotificationParams) {
		this.callNotificationParams = callNotificationParams;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public void setNotificationChannelId(String notificationChannelId) {
		this.notificationChannelId = notificationChannelId;
	}

	public void setSessionParams(SessionParams sessionParams) {
		this.sessionParams = sessionParams;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
