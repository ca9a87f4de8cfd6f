/*
 * Conference details, read as a participant list and a list of administrator strings. b() and c()
 * are short-named defaults that return whatever getParticipants and getAdministrators return.
 */
package com.ixroto.kandy.api.services.h;

/** Conference details as the app reads them (ConferenceDetailsSource). */
public interface ConferenceDetailsInfo {
    java.util.List<com.ixroto.kandy.api.services.conference.ConferenceParticipant> getParticipants();

    java.util.List<String> getAdministrators();

    default java.util.List<com.ixroto.kandy.api.services.conference.ConferenceParticipant> b() {
        return getParticipants();
    }

    default java.util.List<String> c() {
        return getAdministrators();
    }
}
