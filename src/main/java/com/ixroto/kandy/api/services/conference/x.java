package com.ixroto.kandy.api.services.conference;

public interface x {
    void a(com.ixroto.kandy.api.services.events.v arg0);
    String i();
}
