/*
 * Groups event types into the coarse report categories carried on analytics reports. fromType maps
 * each event type to one category.
 */
package com.ixroto.kandy.analytics;

import com.ixroto.kandy.events.model.EventType;

public enum ReportType {

    UNKNOWN,
    CALL,
    CHAT,
    PUSH,
    REGISTRATION;

    /**
     * Chat and group-chat messages and pending-message fetches map to CHAT, and incoming, missed
     * and answered-elsewhere calls map to CALL. Everything else maps to UNKNOWN, including all
     * conference events, PING, PONG, voicemail and PRIVATE. PUSH and REGISTRATION are never
     * returned here.
     */
    public static ReportType fromType(EventType eventType) {

        // Null is checked first because switching on a null enum would throw.
        if(eventType == null) {
            return ReportType.UNKNOWN;
        }

        switch(eventType) {

            case PING:
                return ReportType.UNKNOWN;
            case PONG:
                return ReportType.UNKNOWN;
            case FETCH_PENDING_MESSAGES:
                return ReportType.CHAT;
            case WAITING_VOICE_MAIL:
                return ReportType.UNKNOWN;
            case CHAT_MESSAGE:
                return ReportType.CHAT;
            case CHAT_MESSAGE_DELIVERED:
                return ReportType.CHAT;
            case INCOMING_CALL:
                return ReportType.CALL;
            case CALL_ANSWERED_FROM_OTHER_DEVICE:
                return ReportType.CALL;
            case MISSED_CALL:
                return ReportType.CALL;
            case CONFERENCE_INVITE:
                return ReportType.UNKNOWN;
            case CONFERENCE_PARTICIPANT_MUTE:
                return ReportType.UNKNOWN;
            case CONFERENCE_PARTICIPANT_UNMUTE:
                return ReportType.UNKNOWN;
            case CONFERENCE_PARTICIPANT_JOINED_ROOM:
                return ReportType.UNKNOWN;
            case CONFERENCE_PARTICIPANT_LEFT_ROOM:
                return ReportType.UNKNOWN;
            case CONFERENCE_PARTICIPANT_NAME_CHANGE:
                return ReportType.UNKNOWN;
            case CONFERENCE_PARTICIPANT_VIDEO_ENABLE:
                return ReportType.UNKNOWN;
            case CONFERENCE_PARTICIPANT_VIDEO_DISABLED:
                return ReportType.UNKNOWN;
            case CONFERENCE_PARTICIPANT_HOLD:
                return ReportType.UNKNOWN;
            case CONFERENCE_PARTICIPANT_UNHOLD:
                return ReportType.UNKNOWN;
            case CONFERENCE_PARTICIPANT_REMOVED:
                return ReportType.UNKNOWN;
            case CONFERENCE_ROOM_REMOVED:
                return ReportType.UNKNOWN;
            case GROUP_CHAT_MESSAGE:
                return ReportType.CHAT;
            case GROUP_CHAT_GROUP_BOOT_MESSAGE:
                return ReportType.CHAT;
            case GROUP_CHAT_GROUP_INVITE_MESSAGE:
                return ReportType.CHAT;
            case GROUP_CHAT_GROUP_LEAVE_MESSAGE:
                return ReportType.CHAT;
            case GROUP_CHAT_GROUP_DESTROYED_MESSAGE:
                return ReportType.CHAT;
            case PRIVATE:
                return ReportType.UNKNOWN;
            case UNKNOWN:
                return ReportType.UNKNOWN;
            // EventType constants not listed above also map to UNKNOWN.
            default:
                return ReportType.UNKNOWN;
        }
    }
}
