package com.ixroto.kandy.api.call;

public interface c {
    String a();
    String b();
    String c();
    String d();
}
