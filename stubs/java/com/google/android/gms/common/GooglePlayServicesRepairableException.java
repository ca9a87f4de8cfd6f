package com.google.android.gms.common;

/*
 * Stand-in for Google Play services common classes, which no registry serves for this build. Only the members the app calls are
 * present.
 */
public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
    }
}
