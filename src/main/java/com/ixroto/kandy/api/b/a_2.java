package com.ixroto.kandy.api.b;

public interface a_2 {
    boolean a();
    boolean b();
    String c();
    com.ixroto.kandy.api.b.c d();
    String e();
    String f();
}
