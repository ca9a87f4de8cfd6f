package com.ixroto.kandy.api.services.h;

public interface b {
    boolean b();
    boolean d();
}
