/*
 * Adapts ConferenceDetailsCallback so subclasses implement only a(details) for received details
 * and a(code, err) for error events.
 */
package com.ixroto.kandy.api.services.conference;

/** The details of a room, as the app takes them. */
public abstract class RoomDetailsCallback extends ConferenceDetailsCallback {
    public abstract void a(com.ixroto.kandy.api.services.h.ConferenceDetailsInfo roomDetailes);

    public abstract void a(int responseCode, String err);

    @Override
    public void onDetailsReceived(ConferenceDetailsSource conferenceDetailsSource) {
        // The ConferenceDetailsSource is passed unchanged as the app's ConferenceDetailsInfo.
        a(conferenceDetailsSource);
    }

    @Override
    public void handleEvent(int responseCode, String err) {
        a(responseCode, err);
    }
}
