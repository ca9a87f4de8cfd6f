package com.ixroto.kandy.api.session;

public enum c {
    DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING
}
