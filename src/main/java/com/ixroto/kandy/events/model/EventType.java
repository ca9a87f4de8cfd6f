/*
 * Lists the event kinds that are recognised, each paired with the string that identifies it, and
 * resolves such a string back to a constant, falling back to UNKNOWN.
 */
package com.ixroto.kandy.events.model;

public enum EventType {

    /**
     * Returned by byType for null or unmatched input.
     */
    UNKNOWN("unknown"),
    FETCH_PENDING_MESSAGES("goFetch"),
    CHAT_MESSAGE("chat"),
    CHAT_MESSAGE_DELIVERED("chatRemoteAck"),
    GROUP_CHAT_MESSAGE("groupChat"),
    GROUP_CHAT_GROUP_INVITE_MESSAGE("chatGroupInvite"),
    GROUP_CHAT_GROUP_BOOT_MESSAGE("chatGroupBoot"),
    GROUP_CHAT_GROUP_LEAVE_MESSAGE("chatGroupLeave"),
    GROUP_CHAT_GROUP_UPDATE_MESSAGE("chatGroupUpdate"),
    GROUP_CHAT_GROUP_DESTROYED_MESSAGE("chatGroupDelete"),

    MISSED_CALL("missedCall"),
    INCOMING_CALL("incomingCall"),
    WAITING_VOICE_MAIL("wmi"),

    PING("ping"),
    PONG("pong"),

    CONFERENCE_INVITE("conferenceInvite"),
    CONFERENCE_PARTICIPANT_MUTE("participantMuted"),
    CONFERENCE_PARTICIPANT_UNMUTE("participantUnmuted"),
    CONFERENCE_PARTICIPANT_JOINED_ROOM("participantJoinedConference"),
    CONFERENCE_PARTICIPANT_LEFT_ROOM("participantLeftConference"),
    CONFERENCE_PARTICIPANT_NAME_CHANGE("participantNameChanged"),
    CONFERENCE_PARTICIPANT_VIDEO_ENABLE("participantVideoEnabled"),
    CONFERENCE_PARTICIPANT_VIDEO_DISABLED("participantVideoDisabled"),
    CONFERENCE_PARTICIPANT_HOLD("participantPutOnHold"),
    CONFERENCE_PARTICIPANT_UNHOLD("participantJoinedAfterHold"),
    CONFERENCE_PARTICIPANT_REMOVED("participantDropped"),
    CONFERENCE_ROOM_REMOVED("roomRemoved"),

    CALL_ANSWERED_FROM_OTHER_DEVICE("answeredCall"),

    PRIVATE("private"),
    HISTORY_EVENTS_DELETED("deleteEvents"),
    CONVERSATION_DELETED_EVENT("deleteConversations"),
    HISTORY_OUTGOING_MESSAGE("outgoingEvent"),
    CHAT_MESSAGE_READ("chatRead"),
    PROFILE_ALLOW_SEND_READ("allowSendRead"),

    SMS_OUT("smsOut"),
    VOICEMAIL("voicemail");


    /**
     * The identifying string, matched case-insensitively by byType and returned by getType.
     */
    private String type;

    EventType(String type) {
        this.type = type;
    }

    /**
     * Scans values() in declaration order and returns the first case-insensitive match, so "CHAT"
     * and "chat" both give CHAT_MESSAGE, while null or an unlisted string such as "foo" gives
     * UNKNOWN.
     */
    public static EventType byType(String type) {
        if (type != null) {
            for (EventType eventType : values()) {
                if (eventType.type.equalsIgnoreCase(type)) {
                    return eventType;
                }
            }
        }
        return UNKNOWN;
    }

    public final String getType() {
        return type;
    }
}
