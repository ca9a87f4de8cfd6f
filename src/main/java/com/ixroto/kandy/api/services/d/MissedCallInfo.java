package com.ixroto.kandy.api.services.d;

/** A missed call as the app reads it. */
public interface MissedCallInfo {
    java.util.UUID b();
    long c();
    boolean h();
    boolean i();
    com.ixroto.kandy.api.services.calls.UserAddress j();
    String m();
    boolean n();
    boolean o();
    String p();
}
