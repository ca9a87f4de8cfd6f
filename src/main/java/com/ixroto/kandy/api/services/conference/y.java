package com.ixroto.kandy.api.services.conference;

public interface y {
    void a(com.ixroto.kandy.api.services.events.v arg0);
}
