package com.google.android.gms.analytics;

import java.util.Map;

/*
 * Stand-in for Google Analytics for Play services (records nothing), which no registry serves for this build. Only the members the app calls are
 * present.
 */
public class Tracker {
    private final String trackingId;
    private double sampleRate = 100;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
    }
}
