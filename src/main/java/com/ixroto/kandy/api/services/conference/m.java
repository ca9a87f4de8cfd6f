package com.ixroto.kandy.api.services.conference;

public interface m {
    String b();
    String c();
    String e();
    String h();
    String k();
}
