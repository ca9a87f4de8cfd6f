package com.ixroto.kandy.api.services.events;

public interface s {
    void a(int codeLength);
    void a(int responseCode, String err);
}
