/*
 * Extends KandyEventInfo with conference event getters and setStatus that implementers supply. The
 * one-letter defaults forward to them, and only h converts its value, turning the UserUri sender
 * into a UserAddress through ApiAdapters.record.
 */
package com.ixroto.kandy.api.services.conference;

/** A conference event as the app reads it (ConferenceEvent). */
public interface ConferenceEventInfo extends com.ixroto.kandy.api.services.chats.KandyEventInfo {
    void setStatus(com.ixroto.kandy.api.services.events.VoidCallback callback);

    java.util.UUID getUuid();

    long getTimestamp();

    com.ixroto.kandy.api.services.calls.UserUri getSender();

    String getConferenceId();

    String getParticipantId();

    /** Marks the event as received. */
    default void a(com.ixroto.kandy.api.services.events.OperationCallback listener) {
        setStatus(listener);
    }

    default java.util.UUID b() {
        return getUuid();
    }

    default long c() {
        return getTimestamp();
    }

    /**
     * The conversion runs on every call; the sender is read afresh from getSender each time.
     */
    default com.ixroto.kandy.api.services.calls.UserAddress h() {
        return com.ixroto.kandy.api.ApiAdapters.record(getSender());
    }

    default String i() {
        return getConferenceId();
    }

    default String j() {
        return getParticipantId();
    }
}
