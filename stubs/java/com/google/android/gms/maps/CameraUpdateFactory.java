package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/*
 * Stand-in for Google Play services Maps (draws nothing), which no registry serves for this build. Only the members the app calls are
 * present.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
