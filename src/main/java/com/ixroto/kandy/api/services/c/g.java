package com.ixroto.kandy.api.services.c;

public interface g {
    void a(java.lang.String arg0);
    String c();
    String d();
    String e();
    String f();
    String h();
    String j();
}
