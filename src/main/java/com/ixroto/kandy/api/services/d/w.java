package com.ixroto.kandy.api.services.d;

public interface w {
    void a(android.net.Uri uri);
    void a(com.ixroto.kandy.api.services.c.m statusInfo);
    void a(int errCode, String errMessage);
}
