/*
 * Holds the fields of a call ring notification, filled once from a NotificationData by the
 * constructor. It reads the status code as an int and the event type, event id and channel id as
 * strings. It wraps the sessionParams map in a SessionParams, whose defaults cover missing
 * entries. No key is read for active or time, so they stay null until their setters are called.
 */
package com.ixroto.mobile.impl.services.call.models;

import com.ixroto.mobile.NotificationData;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;

import java.util.HashMap;

public class CallRingNotification {

    private static final String TAG = "CallRingNotification";
	
	// Constants as in the notification key
	private static final String STATUS_CODE_KEY             = "statusCode";
	private static final String EVENT_TYPE_KEY              = "eventType";
	private static final String SESSION_PARAM_KEY           = "sessionParams";
	private static final String NOTIFICATION_CHANNEL_ID_KEY = "notificationChannelId";
	private static final String EVENT_ID_KEY                = "eventId";
	private static final String TIME_KEY                    = "time";
	private static final String ACTIVE_KEY                  = "active";

	private String        active;
	private String        eventId;
	private String        eventType;
	private String        notificationChannelId;
	private SessionParams sessionParams;
	private int           statusCode;
	private String        time;

	public CallRingNotification(NotificationData data) {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "initializing");

        // Read with getDataInt, so this top-level status code is a number, while SessionParams
        // keeps its own statusCode as a string.
        setStatusCode(data.getDataInt(STATUS_CODE_KEY));
		setEventType(data.getDataString(EVENT_TYPE_KEY));
		setEventId(data.getDataString(EVENT_ID_KEY));
		setNotificationChannelId(data.getDataString(NOTIFICATION_CHANNEL_ID_KEY));
		// The map is cast unchecked to HashMap. A null entry makes the SessionParams constructor
		// throw NullPointerException, and a map of another type fails with ClassCastException.
		setSessionParams(new SessionParams((HashMap<String, Object>) data.getData(SESSION_PARAM_KEY)));

        LogManager.log(Constants.LogLevel.TRACE, TAG, "initialized");
	}

	public String getActive() { return active; }

	public String getEventId() { return eventId; }

	public String getEventType() { return eventType; }

	public String getNotificationChannelId() { return notificationChannelId; }

	/**
	 * Returned by reference, so setting the SDP or other values through it changes what this
	 * notification reports.
	 */
	public SessionParams getSessionParams() { return sessionParams; }

	public int getStatusCode() { return statusCode; }

	public String getTime() { return time; }

	public void setActive(String active) { this.active = active; }

	public void setEventId(String eventId) { this.eventId = eventId; }

	public void setEventType(String eventType) { this.eventType = eventType; }

	public void setNotificationChannelId(String notificationChannelId) {
		this.notificationChannelId = notificationChannelId;
	}

	public void setSessionParams(SessionParams sessionParams) { this.sessionParams = sessionParams; }

	public void setStatusCode(int statusCode) { this.statusCode = statusCode; }

	public void setTime(String time) { this.time = time; }
}
