package com.ixroto.kandy.api.services.conference;

public interface ac {
    void a(com.ixroto.kandy.api.services.events.v arg0);
}
