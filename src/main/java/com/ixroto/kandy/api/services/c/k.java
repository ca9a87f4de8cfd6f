package com.ixroto.kandy.api.services.c;

public interface k {
    String b();
    com.ixroto.kandy.api.services.c.d k();
}
