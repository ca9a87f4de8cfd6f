package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/*
 * Stand-in for Google Play services Maps (draws nothing), which no registry serves for this build. Only the members the app calls are
 * present. A single tap on the view reaches the map's click listener with the place under it, as the library's does.
 */
public class MapView extends FrameLayout {
    /** Package-private: a SupportMapFragment's view shows the fragment's map. */
    GoogleMap map;
    private final GestureDetector gestures;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (map != null) {
                    map.tapped(e.getX(), e.getY(), getWidth(), getHeight(), getResources().getDisplayMetrics().density);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap();
    }

    /** The map is handed over on the main thread, as the library does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap();
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map = null;
    }

    public void onLowMemory() {
    }
}
