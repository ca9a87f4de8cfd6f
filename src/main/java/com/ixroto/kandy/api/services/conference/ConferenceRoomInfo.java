/*
 * Conference room access: the named methods read and write the room id, IP and PSTN access, pin
 * code, invite method and JSON form. Each short-named default simply forwards to one of them, so
 * implementers supply only the named methods.
 */
package com.ixroto.kandy.api.services.conference;

/** A conference room as the app reads it (ConferenceRoom). */
public interface ConferenceRoomInfo {
    void setConferenceId(String conferenceId);

    void fromJson(org.json.JSONObject json);

    String getConferenceId();

    String getIpAccess();

    org.json.JSONObject toJson();

    String getPinCode();

    String getPstnAccess();

    ConferenceInviteType getInviteMethod();

    default void a(String conferenceId) {
        setConferenceId(conferenceId);
    }

    default void a(org.json.JSONObject json) {
        fromJson(json);
    }

    /** The room id. */
    default String b() {
        return getConferenceId();
    }

    /** The address the room is called at. */
    default String c() {
        return getIpAccess();
    }

    /**
     * Named c_ because c() already returns the IP access.
     */
    default org.json.JSONObject c_() {
        return toJson();
    }

    default String d() {
        return getPinCode();
    }

    default String e() {
        return getPstnAccess();
    }

    default ConferenceInviteType f() {
        return getInviteMethod();
    }
}
