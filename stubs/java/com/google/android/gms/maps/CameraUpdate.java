package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/*
 * Stand-in for Google Play services Maps (draws nothing), which no registry serves for this build. Only the members the app calls are
 * present.
 */
public final class CameraUpdate {
    /** Where the camera goes: the point at the map's centre and the zoom. */
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
