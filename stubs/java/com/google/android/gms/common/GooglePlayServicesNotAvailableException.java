package com.google.android.gms.common;

/*
 * Stand-in for Google Play services common classes, which no registry serves for this build. Only the members the app calls are
 * present.
 */
public final class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
    }
}
