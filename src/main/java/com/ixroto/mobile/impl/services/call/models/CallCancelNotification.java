/*
 * Holds the fields of a call cancel notification, filled once from a NotificationData by the
 * constructor. The constructor reads the status code as an int and the event type, event id and
 * notification channel id as strings. It wraps the sessionParams entry in a SessionParams. No key
 * is read for active or time, so they change only through their setters.
 */
package com.ixroto.mobile.impl.services.call.models;

import com.ixroto.mobile.NotificationData;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;

import java.util.HashMap;

public class CallCancelNotification {

    private static final String TAG = "CallCancelNotification";

    // Constants as in the notification key
    private static final String STATUS_CODE_KEY = "statusCode";
    private static final String EVENT_TYPE_KEY = "eventType";
    private static final String SESSION_PARAM_KEY = "sessionParams";
    private static final String NOTIFICATION_CHANNEL_ID_KEY = "notificationChannelId";
    private static final String EVENT_ID_KEY = "eventId";
    private static final String TIME_KEY = "time";
    private static final String ACTIVE_KEY = "active";

    private String active;
    private String eventId;
    private String eventType;
    private String notificationChannelId;
    private SessionParams sessionParams;
    private int statusCode;
    private String time;

    public CallCancelNotification(NotificationData data) {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "initializing");

        setStatusCode(data.getDataInt(STATUS_CODE_KEY));
        setEventType(data.getDataString(EVENT_TYPE_KEY));
        setEventId(data.getDataString(EVENT_ID_KEY));
        setNotificationChannelId(data.getDataString(NOTIFICATION_CHANNEL_ID_KEY));
        // The sessionParams entry is cast unchecked to HashMap. A null entry makes the
        // SessionParams constructor throw NullPointerException, and any other map type fails the
        // cast with ClassCastException.
        setSessionParams(new SessionParams((HashMap<String, Object>) data.getData(SESSION_PARAM_KEY)));

        LogManager.log(Constants.LogLevel.TRACE, TAG, "initialized");
    }

    public String getActive() {
        return active;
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
        // Returns the stored SessionParams itself, not a copy, so changes made through its setters
        // are seen by every holder of this notification.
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
