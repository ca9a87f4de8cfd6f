package com.google.android.gms.analytics;

import android.content.Context;

/*
 * Stand-in for Google Analytics for Play services (records nothing), which no registry serves for this build. Only the members the app calls are
 * present.
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private int localDispatchPeriod;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        localDispatchPeriod = dispatchPeriodInSeconds;
    }
}
