package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

/*
 * Stand-in for Google Play services Maps (draws nothing), which no registry serves for this build. Only the members the app calls are
 * present.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
