package com.ixroto.kandy.api.services.i;

/** The last-seen answer as the app takes it: the dates of the users asked about, or the failure. */
public abstract class LastSeenCallback extends com.ixroto.kandy.api.services.dates.DateListCallback {
    public abstract void a(int errorCode, String errorMessage);

    public abstract void a(java.util.ArrayList<LastSeenDate> dates);

    @Override
    public void onDatesReceived(java.util.ArrayList<com.ixroto.kandy.api.services.dates.DateProvider> dates) {
        a(new java.util.ArrayList<LastSeenDate>(dates));
    }

    @Override
    public void handleEvent(int errorCode, String errorMessage) {
        a(errorCode, errorMessage);
    }
}
