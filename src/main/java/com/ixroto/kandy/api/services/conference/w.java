package com.ixroto.kandy.api.services.conference;

public interface w {
    void a(com.ixroto.kandy.api.services.events.v arg0);
    boolean i();
    String j();
}
