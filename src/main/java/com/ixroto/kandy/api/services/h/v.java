package com.ixroto.kandy.api.services.h;

public interface v {
    void a(com.ixroto.kandy.api.services.events.v arg0);
}
