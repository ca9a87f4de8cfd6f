package com.ixroto.kandy.api.services.c;

/** A location message as the app reads it (LocationMessage). */
public interface LocationContent {
    android.location.Location getLocation();

    default android.location.Location b() {
        return getLocation();
    }
}
