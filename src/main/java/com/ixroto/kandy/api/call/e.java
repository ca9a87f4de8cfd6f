package com.ixroto.kandy.api.call;

public interface e {
    void a(com.ixroto.kandy.api.services.events.f userDetails);
    void a(int responseCode, String error);
}
