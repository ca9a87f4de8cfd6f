package com.google.android.gms.maps;

/*
 * Stand-in for Google Play services Maps (draws nothing), which no registry serves for this build. Only the members the app calls are
 * present.
 */
public final class CameraUpdate {
    CameraUpdate() {
    }
}
