package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/*
 * Stand-in for Google Play services Maps (draws nothing), which no registry serves for this build. Only the members the app calls are
 * present. It keeps the camera and projects a point of its view to a place (Web Mercator, as the library does).
 */
public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /** Width of the whole world in dp at zoom 0; each zoom level doubles it. */
    private static final double WORLD_DP = 256;

    private final UiSettings uiSettings = new UiSettings();
    /** The camera: the place at the view's centre and the zoom. */
    private LatLng target = new LatLng(0, 0);
    private float zoom;
    private OnMapClickListener clickListener;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The camera moves at once: nothing is drawn to animate. */
    public void animateCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /** A tap at (x, y) px of a map view of that size and density: the click listener hears the place under it. */
    void tapped(float x, float y, int width, int height, float density) {
        if (clickListener != null) {
            clickListener.onMapClick(fromScreenLocation(x, y, width, height, density));
        }
    }

    /** The place under (x, y) px of the view: the camera's target is at the view's centre. */
    private LatLng fromScreenLocation(float x, float y, int width, int height, float density) {
        double world = WORLD_DP * density * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(target.latitude));
        double worldX = (target.longitude + 180) / 360 * world + x - width / 2.0;
        double worldY = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world + y - height / 2.0;
        double longitude = ((worldX / world * 360) % 360 + 360) % 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / world))));
        return new LatLng(latitude, longitude);
    }
}
