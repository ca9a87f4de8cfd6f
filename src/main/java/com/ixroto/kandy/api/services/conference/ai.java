package com.ixroto.kandy.api.services.conference;

public interface ai {
    void a(com.ixroto.kandy.api.services.events.v arg0);
    boolean i();
}
