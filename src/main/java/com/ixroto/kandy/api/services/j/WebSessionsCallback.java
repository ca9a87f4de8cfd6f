/*
 * Adapts ProfileListCallback so subclasses implement only a(sessions) for received devices and
 * a(code, err) for error events.
 */
package com.ixroto.kandy.api.services.j;

/** Result of the devices (web sessions) request as the app writes it. */
public abstract class WebSessionsCallback extends com.ixroto.kandy.api.services.profile.ProfileListCallback {
    public abstract void a(java.util.ArrayList<WebSessionInfo> webProfiles);

    public abstract void a(int responseCode, String err);

    @Override
    public void onProfilesReceived(java.util.ArrayList<com.ixroto.kandy.api.services.profile.ProfileKey> results) {
        // A null result reaches a() as null, not as an empty list; otherwise the list is copied
        // into a new ArrayList of WebSessionInfo.
        a(results == null ? null : new java.util.ArrayList<WebSessionInfo>(results));
    }

    @Override
    public void handleEvent(int responseCode, String err) {
        a(responseCode, err);
    }
}
