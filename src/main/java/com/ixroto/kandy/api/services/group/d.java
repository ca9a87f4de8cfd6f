package com.ixroto.kandy.api.services.group;

public interface d {
    void a(com.ixroto.kandy.api.services.events.v arg0);
    String b();
    String c();
    String e();
    String g();
    String h();
    String i();
    String j();
}
