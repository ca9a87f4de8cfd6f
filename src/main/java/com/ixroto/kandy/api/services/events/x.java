package com.ixroto.kandy.api.services.events;

public interface x {
    void a(String result);
    void a(int responseCode, String err);
}
