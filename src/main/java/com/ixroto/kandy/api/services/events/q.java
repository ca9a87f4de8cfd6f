package com.ixroto.kandy.api.services.events;

public enum q {
    MEDIA_CONNECTED, MEDIA_DISCONNECTED
}
