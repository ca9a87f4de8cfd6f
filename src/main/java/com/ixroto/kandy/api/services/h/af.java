package com.ixroto.kandy.api.services.h;

public interface af {
    void a(java.lang.String arg0);
}
