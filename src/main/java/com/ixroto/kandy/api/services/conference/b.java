package com.ixroto.kandy.api.services.conference;

public interface b {
    String b();
    boolean d();
    String e();
    String getNickname();
    String getUsername();
}
