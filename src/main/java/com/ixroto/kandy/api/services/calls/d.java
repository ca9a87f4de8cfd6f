package com.ixroto.kandy.api.services.calls;

public interface d extends com.ixroto.kandy.api.services.calls.b {
    void a(boolean withVideo, com.ixroto.kandy.api.services.calls.h listener);
    void h(com.ixroto.kandy.api.services.calls.h listener);
    void i(com.ixroto.kandy.api.services.calls.h listener);
    void j(com.ixroto.kandy.api.services.calls.h listener);
}
