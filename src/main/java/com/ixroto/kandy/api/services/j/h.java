package com.ixroto.kandy.api.services.j;

public interface h {
    void a(com.ixroto.kandy.api.services.c.m messageStatusInfo);
    void a(com.ixroto.kandy.api.services.j.g profile);
    void a(int code, String error);
}
