package com.ixroto.kandy.api.services.b;

public interface c {
    String a();
    String b();
    String c();
    String d();
}
