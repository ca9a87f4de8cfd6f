/*
 * Holds the fields of a call update notification, filled once from a NotificationData.
 * StartCallUpdateHandler builds one and reads the session data id and SDP format from its session
 * params. The handler may overwrite the SDP through getSessionParams().setSdp, and it passes the
 * event id to the remote offer operation. The constructor copies the status code, event type,
 * event id and channel id and wraps the sessionParams map; active and time change only through
 * their setters.
 */
package com.ixroto.mobile.impl.services.call.models;

import com.ixroto.mobile.NotificationData;

import java.util.HashMap;

public class CallUpdateNotification {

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

    public CallUpdateNotification(NotificationData data) {
        this.setStatusCode(data.getDataInt(STATUS_CODE_KEY));
        this.setEventType(data.getDataString(EVENT_TYPE_KEY));
        this.setEventId(data.getDataString(EVENT_ID_KEY));
        this.setNotificationChannelId(data.getDataString(NOTIFICATION_CHANNEL_ID_KEY));
        // Needs a non-null HashMap entry, because null makes the SessionParams constructor throw
        // NullPointerException. In the result the SDP defaults to an empty string and the format
        // to "text".
        this.setSessionParams(new SessionParams((HashMap<String, Object>) data.getData(SESSION_PARAM_KEY)));
    }

    public String getActive() { return active; }

    public String getEventId() {
        return eventId;
    }

    public String getEventType() {
        return eventType;
    }

    public String getNotificationChannelId() {
        return notificationChannelId;
    }

    /**
     * Returns the shared reference, and the handler depends on this: setSdp on the result updates
     * this notification.
     */
    public SessionParams getSessionParams() {
        return sessionParams;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getTime() { return time; }

    public void setActive(String active) { this.active = active; }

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

    public void setTime(String time) { this.time = time; }
}
