package com.ixroto.kandy.api.services.events;

public interface r {
    com.ixroto.kandy.api.services.calls.p a();
    java.util.UUID b();
    long c();
    boolean h();
    boolean i();
    com.ixroto.kandy.api.services.calls.p j();
    String m();
    boolean n();
    boolean o();
    String p();
}
