package com.talsatix.chat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

final class RichMessageHelper$21$1 implements GoogleMap.OnMapClickListener {
    final RichMessageHelper$21 this$1;

    RichMessageHelper$21$1(RichMessageHelper$21 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public final void onMapClick(LatLng point) {
        // Any tap on the map opens the map activity; the tapped point is unused.
        this.this$1.this$0.openMapActivity();
    }
}
