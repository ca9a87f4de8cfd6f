package com.ixroto.kandy.api.services.calls;

public interface h {
    void a(com.ixroto.kandy.api.services.calls.b call);
    void a(com.ixroto.kandy.api.services.calls.b call, int responseCode, String err);
}
