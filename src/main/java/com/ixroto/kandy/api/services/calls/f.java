package com.ixroto.kandy.api.services.calls;

public interface f extends com.ixroto.kandy.api.services.calls.b {
    long C();
    long D();
    com.ixroto.kandy.api.services.calls.p E();
    com.ixroto.kandy.api.services.calls.p F();
}
