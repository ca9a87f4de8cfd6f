package com.ixroto.kandy.api.services.conference;

public interface z {
    void a(com.ixroto.kandy.api.services.events.v arg0);
}
