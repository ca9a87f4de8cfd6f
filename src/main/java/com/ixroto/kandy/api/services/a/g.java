package com.ixroto.kandy.api.services.a;

public interface g {
    void a(java.lang.String arg0);
    void b(java.lang.String arg0);
}
