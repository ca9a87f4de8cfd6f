package com.ixroto.kandy.api.services.d;

public enum q {
    MEDIA_CONNECTED, MEDIA_DISCONNECTED
}
