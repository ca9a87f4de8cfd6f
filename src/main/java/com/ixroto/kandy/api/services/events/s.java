package com.ixroto.kandy.api.services.events;

public interface s {
    void a();
    void a(int responseCode, String err);
}
