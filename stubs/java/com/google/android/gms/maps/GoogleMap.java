package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/*
 * Stand-in for Google Play services Maps (draws nothing), which no registry serves for this build. Only the members the app calls are
 * present.
 */
public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final UiSettings uiSettings = new UiSettings();

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void animateCamera(CameraUpdate update) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
    }
}
