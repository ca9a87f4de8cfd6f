package com.ixroto.kandy.api.services.f;

public interface h {
    void a(com.ixroto.kandy.api.services.events.v arg0);
    String b();
    String c();
    String e();
    String g();
    boolean h();
    com.ixroto.kandy.api.services.group.j i();
    String j();
}
