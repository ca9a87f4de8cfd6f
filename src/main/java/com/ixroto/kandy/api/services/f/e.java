package com.ixroto.kandy.api.services.f;

public interface e {
    void a(com.ixroto.kandy.api.services.events.v arg0);
    String b();
    String c();
    String e();
    String g();
    String h();
    boolean i();
    boolean j();
}
