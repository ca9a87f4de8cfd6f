package com.ixroto.kandy.api.call;

public interface UserDetailsListener {
    void a(com.ixroto.kandy.api.services.events.f userDetails);
    void a(int responseCode, String error);
}
