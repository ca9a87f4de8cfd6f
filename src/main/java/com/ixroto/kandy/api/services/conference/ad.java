package com.ixroto.kandy.api.services.conference;

public interface ad {
    void a(com.ixroto.kandy.api.services.events.v arg0);
}
