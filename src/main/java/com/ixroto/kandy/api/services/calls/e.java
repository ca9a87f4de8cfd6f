package com.ixroto.kandy.api.services.calls;

public interface e extends com.ixroto.kandy.api.services.calls.b {
    void k(com.ixroto.kandy.api.services.calls.h listener);
}
