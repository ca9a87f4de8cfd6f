/*
 * Holds the fields of a call end notification, filled once from a NotificationData by the
 * constructor. Besides the status code, event type, event id, channel id and session params map,
 * it reads the caller and callee display details from the nested callNotificationParams entry when
 * that entry exists. getReasonText forwards to the session params, so the end reason is kept there
 * and not in a field of this class. No key is read for active or time, so they change only through
 * their setters.
 */
package com.ixroto.mobile.impl.services.call.models;

import com.ixroto.mobile.NotificationData;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;

import java.util.HashMap;

public class CallEndNotification {
    private static final String TAG = "CallEndNotification";

	// Constants as in the notification key
	private static final String ACTIVE_KEY                    = "active";
	private static final String CALLER_NAME_KEY               = "callerName";
	private static final String EVENT_ID_KEY                  = "eventId";
	private static final String EVENT_TYPE_KEY                = "eventType";
	private static final String NOTIFICATION_CHANNEL_ID_KEY   = "notificationChannelId";
	private static final String STATUS_CODE_KEY               = "statusCode";
	private static final String TIME_KEY                      = "time";
	private static final String SESSION_PARAM_KEY             = "sessionParams";
	private static final String CALL_NOTIFICATIONS_PARAM_KEY  = "callNotificationParams";
	private static final String CALLER_DISPLAY_NUMBER_KEY     = "callerDisplayNumber";
	private static final String CALLEE_DISPLAY_NUMBER_KEY     = "calleeDisplayNumber";
	
	private String                 active;
	private CallNotificationParams callNotificationParams;
	private SessionParams          sessionParams;
	private String                 eventId;
	private String                 eventType;
	private String                 notificationChannelId;
	private int                    statusCode;
	private String                 time;

	public CallEndNotification(NotificationData data) {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "initializing");

		this.setStatusCode(data.getDataInt(STATUS_CODE_KEY));
		this.setEventType(data.getDataString(EVENT_TYPE_KEY));
		this.setEventId(data.getDataString(EVENT_ID_KEY));
		this.setNotificationChannelId(data.getDataString(NOTIFICATION_CHANNEL_ID_KEY));
		
		
		// Without the nested entry, callNotificationParams stays null and only a warning is
		// logged, so callers of getCallNotificationParams must handle null. The three sub-values
		// are passed in the order caller display number, caller name, callee display number, and
		// the CallNotificationParams constructor must use the same order.
		if(data.existsData(CALL_NOTIFICATIONS_PARAM_KEY))
		this.setCallNotificationParams(
				new CallNotificationParams(
						data.getSubDataString(CALL_NOTIFICATIONS_PARAM_KEY, CALLER_DISPLAY_NUMBER_KEY),
						data.getSubDataString(CALL_NOTIFICATIONS_PARAM_KEY, CALLER_NAME_KEY),
						data.getSubDataString(CALL_NOTIFICATIONS_PARAM_KEY, CALLEE_DISPLAY_NUMBER_KEY)));
		else
            LogManager.log(Constants.LogLevel.WARNING, TAG, "call notifications data not found");
		
		// Session params are built after the optional block, with the same unchecked HashMap cast.
		// A null entry makes the SessionParams constructor throw NullPointerException.
		this.setSessionParams(
				new SessionParams((HashMap<String, Object>) data.getData(SESSION_PARAM_KEY)));

        LogManager.log(Constants.LogLevel.TRACE, TAG, "initialized");
	}

	public String getActive() { return active; }

	public CallNotificationParams getCallNotificationParams() { return callNotificationParams; }

	public String getEventId() { return eventId; }

	public String getEventType() { return eventType; }

	public String getNotificationChannelId() { return notificationChannelId; }

	/**
	 * Not null after the map constructor, which turns a missing reasonText into an empty string.
	 * Throws NullPointerException if setSessionParams(null) was called.
	 */
	public String getReasonText() { return sessionParams.getReasonText(); }

	public SessionParams getSessionParams() { return sessionParams; }

	public int getStatusCode() { return statusCode; }

	public String getTime() { return time; }

	public void setActive(String active) { this.active = active; }
	
	public void setCallNotificationParams(CallNotificationParams callNotificationParams) {
		this.callNotificationParams = callNotificationParams;
	}

	public void setEventId(String eventId) { this.eventId = eventId; }

	public void setEventType(String eventType) { this.eventType = eventType; }

	public void setNotificationChannelId(String notificationChannelId) {
		this.notificationChannelId = notificationChannelId;
	}

	public void setSessionParams(SessionParams sessionParams) { this.sessionParams = sessionParams; }

	public void setStatusCode(int statusCode) { this.statusCode = statusCode; }

	public void setTime(String time) { this.time = time; }
}
