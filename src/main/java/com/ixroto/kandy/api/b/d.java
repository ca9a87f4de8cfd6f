package com.ixroto.kandy.api.b;

public interface d {
    void a(com.ixroto.kandy.api.b.a_2 callInfo);
    void a(int code, String text);
}
