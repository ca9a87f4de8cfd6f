package com.ixroto.kandy.api.services.f;

public interface f {
    void a(com.ixroto.kandy.api.services.events.v arg0);
    String b();
    String c();
    String e();
    String g();
    String h();
    String i();
    String j();
}
