package com.ixroto.kandy.api.services.c;

public interface d {
    String b();
    String c();
    String d();
    String e();
    String h();
}
