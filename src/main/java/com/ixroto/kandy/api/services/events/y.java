package com.ixroto.kandy.api.services.events;

public interface y {
    void a();
    void a(com.ixroto.kandy.api.services.chats.m progress);
    void a(int responseCode, String err);
}
